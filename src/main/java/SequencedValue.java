/**
 * Values of one attribute over time. Value i holds during period i, so both getters share an
 * index.
 */
public interface SequencedValue{

	/**
	 * @return The number of values that participate in the 
	 * sequenced value 
	 */
	public int getLength();
	
	/**
	 * @param index
	 * @return The index-th value of the convolution group
	 * @throws TDOMException 
	 */
	public String getValue(int index) throws TDOMException;
	
	/**
	 * @param index
	 * @return The time period associated with the index-th value of the convolution group
	 * @throws TDOMException 
	 */
    public Period getTimestamp(int index) throws TDOMException;
	
}
