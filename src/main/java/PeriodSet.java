/*
 * Keeps a list of periods that addPeriod holds sorted and disjoint by merging each new period with
 * any it overlaps or touches.
 */
import java.util.ArrayList;
import java.util.Date;

public class PeriodSet{

	private ArrayList period_set;
	
	public PeriodSet(){
		period_set = new ArrayList();
	}

	public int getLength(){
		return period_set.size();
	}
	
	public Period getPeriod(int i) throws TDOMException{
		if (i < 0 || i >= (period_set.size()))
			throw new TDOMException(TDOMException.INVALID_INDEX, "");
		return (Period)period_set.get(i);
	}

	public void addPeriod(Period p){
		int i=0;
		while (i < period_set.size()){
			Period p1 = (Period)period_set.get(i);
			if (p1.getBegin().after(p.getEnd())){
				period_set.add(i, p);
				return;
			}
			else if(p1.getEnd().before(p.getBegin())){
				i++;
				continue;
			}
			else{
				if (p1.cover(p))
					return;
				else{
					// For set [1,3),[5,8), adding [2,6) sets b=1 and e=6 and drops [1,3). Then
					// [5,8) begins before 6, so it is dropped and e becomes 8, and [1,8) is
					// inserted.
					if (p.getEnd().after(p1.getEnd())){
						Date b = p1.getBegin().before(p.getBegin()) ? p1.getBegin() : p.getBegin();
						Date e = p.getEnd();
						period_set.remove(i);
						while (i < period_set.size()){
							Period temp = (Period)period_set.get(i);
							if (temp.getBegin().after(e))
								break;
							period_set.remove(i);
							if (temp.getEnd().compareTo(e) >= 0){
								e = temp.getEnd();
								break;
							}
						}
						period_set.add(i, new Period(b, e));
						return;
						
					}
					else{
						// Here p ends within p1 but is not covered by it, so p begins earlier;
						// earlier periods all end before p, so [p begin, p1 end) replaces p1.
						period_set.remove(i);
						period_set.add(i, new Period(p.getBegin(), p1.getEnd()));
						return;
					}
				}
			}
		}
		// Reached when the set is empty or every period ends before p begins.
		period_set.add(p);
	}
}
