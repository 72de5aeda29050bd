/*
 * Holds a valid-time interval whose begin must be strictly before its end. It tests overlap and
 * cover and builds intersections from those checks.
 */
import java.util.Date;

public class Period{

	private Date vt_begin;
	private Date vt_end;
	
	public Period(Date begin, Date end) throws TDOMException{
		// Equal begin and end count as invalid too, so a Period is never empty.
		if (begin.compareTo(end) >= 0){
			System.out.println(begin + ", " + end);
			throw new TDOMException(TDOMException.INVALID_TIME_EXTENT, "");
		}
		this.vt_begin = begin;
		this.vt_end = end;
	}
	
	public Date getBegin(){
		return vt_begin;
	}
	
	public Date getEnd(){
		return vt_end;
	}
	
	public boolean overlapWith(Period p){
		Date begin = p.getBegin();
		Date end = p.getEnd();
		// Periods that only touch do not overlap: [1,3) and [3,5) return false.
		if (this.vt_end.compareTo(begin) <= 0 || this.vt_begin.compareTo(end) >= 0)
			return false;
		else
			return true;
	}
	
	public boolean cover(Period p){
		Date begin = p.getBegin();
		Date end = p.getEnd();
		// Both bounds are inclusive, so a period covers itself.
		if (this.vt_begin.getTime() <= begin.getTime() && this.vt_end.getTime() >= end.getTime())
			return true;
		return false;
	}
	
	public Period intersect(Period p){
		if (!overlapWith(p))
			return null;
		else{
			Date begin = p.getBegin();
			Date end = p.getEnd();
			Date temp_begin;
			// The intersection takes the later begin and the earlier end. For [1,5) and [3,8) that
			// gives [3,5), which is never empty because overlap was checked.
			if (begin.before(this.vt_begin))
				temp_begin = this.vt_begin;			
			else
				temp_begin = begin;
			Date temp_end;
			if (end.after(this.vt_end))
				temp_end = this.vt_end;
			else
				temp_end = end;
			return new Period(temp_begin, temp_end);
		}
	}
}
