import java.util.ArrayList;

import org.w3c.dom.Element;

abstract class TimeVaryingElement implements Element
{
	/**
	 * Public so TTextImpl.setData can hand this list straight to TDOMUtil.splitAt.
	 */
	public ArrayList rep_elements;
}
