/*
 * Holds one row of a well occurrence query and orders rows by well name, then interpretation name,
 * then sample, comparing the name strings with null-safe StringUtils calls.
 */
package model3;

import com.valdetix.model3.event.EventType;

import org.apache.commons.lang3.StringUtils;

/**
 * Result of a well occurrence query. Ordered by well name, then interpretation name, then sample.
 */
public class WellOccQueryResult
	implements Comparable<WellOccQueryResult>
{

	public final int wellID;
	public final int interpID;
	public final EventType type;
	public String wellName;
	public String interpName;
	public final Sample sample;

   public WellOccQueryResult(int wellID,
                             int interpID,
                             char type,
                             String wellName,
                             String interpName,
                             Sample sample)
   {
      this.wellID = wellID;
      this.interpID = interpID;
      // The event type arrives as a single char and is looked up by its one-character string form.
      this.type = EventType.getType("" + type);
      this.wellName = wellName;
      this.interpName = interpName;
      this.sample = sample;
   }


    @Override
    public int compareTo(WellOccQueryResult o)
    {
        // Samples decide only when both names are equal; otherwise the first differing name wins,
        // so well A sorts before well B whatever their samples.
        if (StringUtils.equals(wellName, o.wellName)) {
            if (StringUtils.equals(interpName, o.interpName))
                return sample.compareTo(o.sample);
            return StringUtils.compare(interpName, o.interpName);
        }
        return StringUtils.compare(wellName, o.wellName);
    }

}
