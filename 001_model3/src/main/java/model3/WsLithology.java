/*
 * Workspace lithology with a description and code that can be linked to another lithology; when
 * linked it reports that lithology's text, id and sort order, otherwise -1 and 0.
 */
package model3;

public class WsLithology
		extends Lithology

{

	private String description;
	private int code;
	Lithology link = null;


	public WsLithology(String descr,
	                   int code)
	{
		// lithID is -1 unless it is linked
		super(-1);
		description = descr;
		this.code = code;
	}


	@Override
	public String toString()
	{
		if (link != null){
			return link.toString();
		} else {
			// Code 12 with description Sand gives Unlinked12/Sand; a code of 0 or less is left
			// out.
			return "Unlinked" + (code > 0 ? code + "/" : "") + description;
		}
	}

	public int getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}

	public Lithology getLink()
	{
		return link;
	}

	@Override
	public int getLithID()
	{
		if (link != null){
			return link.getLithID();
		}
		return -1;
	}

	@Override
	public int getSortOrder()
	{
		if (link != null){
			return link.getSortOrder();
		}
		return 0;
	}

	public void setLink(Lithology link) {

		this.link = link;
		if (link != null) {
			setLithID(link.getLithID());
		} else {
			setLithID(0);
		}
	}

}
