/*
 * Holds an age that is either stored directly (refUnitID 0) or derived from a referenced unit at a
 * percentage of the way from that unit's upper age to its lower age. The calcAge overloads find
 * the referenced unit and fill in age. Other methods read and write the four columns under a
 * caller-given column-name prefix, and compare two ages within a tolerance.
 */
package model3;

import com.valdetix.model3.scheme.Confidence;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class IGDAge
{
	/**
	 * null means no age is set.
	 */
	private Double				age;
	private int					refUnitID;
	private int					refPercent;
	private Confidence			confidence;

	public IGDAge(final int _refUnitID, final int _refPercent, final Double _age, final Confidence _conf) {
		refUnitID = _refUnitID;
		refPercent = _refPercent;
		age = _age;
		confidence = _conf;
	}

	/**
	 * A direct age: no reference unit, 100 percent and confident.
	 */
	public IGDAge(final Double _age) {
		refUnitID = 0;
		refPercent = 100;
		age = _age;
		confidence = Confidence.CONFIDENT;
	}

	IGDAge(final IGDAge rhs) {
		age = rhs.age;							// Age belonging directly to this unit
		refUnitID = rhs.refUnitID;				// Can reference a unit belonging to the same, or a different IGDScheme
		refPercent = rhs.refPercent;			// Percentage position in unit referenced by "ref"
		confidence = rhs.confidence;
	}
	
		public Double getAge() {
			assert( age == null || age >= 0);
			return age;
		}

	void setAge(final Double _age) {
		assert( refUnitID <= 0 );
		age = _age;
	}

	/**
	 * A negative id becomes 0; changing the reference sets the age to -1.0 so the old value is not
	 * kept before calcAge runs.
	 */
	void setRef(final int _ref) {
		int ref = _ref;
		assert ref >= 0;
		if( ref < 0 ) ref = 0;
		
		if( refUnitID != ref ) {
			age = -1.0;
			refUnitID = ref;
		}
	}

	/**
	 * Clamped to 0..100, so 150 is stored as 100 and -5 as 0.
	 */
	void setPercent(final int _percent) {
		int percent = _percent;
		if( percent < 0 ) percent = 0;
		else if( percent > 100 ) percent=100;

		refPercent = percent;
	}

	public int getPercent() { return refPercent; }
	public int getRefID() { return refUnitID; }
	public Confidence getConfidence() { return confidence; }
	public void setConfidence(final Confidence c) { confidence = c; };

	/**
	 * Does nothing for a direct age; otherwise looks up the unit in the parent scheme first, then
	 * in this scheme, and throws if it is in neither.
	 */
	public void calcAge(final IGDScheme parentScheme, final IGDScheme thisScheme) throws SQLException {
		assert refUnitID >= 0;
		if( refUnitID > 0 ) {
			assert parentScheme.getIGDType() == IGDInterval.IGD_CHRONOSTRAT || parentScheme.getIGDType() == IGDInterval.IGD_SEQUENCE;
			IGDUnit unit = parentScheme.findUnit(refUnitID);
			if (unit == null) {
				unit = thisScheme.findUnit(refUnitID);
				if (unit == null)
					throw new IllegalStateException("IGDAge reference unit not in own or parent scheme");
			}

			calcAge(unit);
		}
	}

	/**
	 * age = upper + (lower - upper) * percent / 100; for example upper 10, lower 20 and 25 percent
	 * give 12.5. A null upper age gives 0.0, and a unit base whose id differs from the reference
	 * throws.
	 */
	public void calcAge(final IGDUnitClass ref) {
		if ((ref instanceof IGDUnitBase) && (((IGDUnitBase)ref).getUnitID() != refUnitID))
			throw new IllegalStateException();
		age = ref.getUage();
		if( age  == null )
			age = 0.0;
		else
			age += (ref.getLage()-ref.getUage()) *
					(refPercent > 0 ? ((double) refPercent)/100.0 : 0 );
	}

	/**
	 * When no unit in the list has the referenced id, the age is left unchanged.
	 */
	public void calcAge(final List<IGDUnitBase> scheme) {
		assert refUnitID >= 0;
		if( refUnitID > 0 ) {
			for (IGDUnitBase base : scheme){
				if( base.getUnitID() == refUnitID) { calcAge(base); break; }
			}
		}
	}

	/**
	 * Without a reference unit, both unit_ref and unit_val are written as NULL, so the percent is
	 * not stored; a null age is concatenated as the text null.
	 */
	public String getSQLInsert( final String prefix) {
		return prefix+"unit_ref="+ (refUnitID>0? refUnitID:"NULL")+","+
				 prefix+"unit_val="+(refUnitID>0? refPercent:"NULL")+","+
				 prefix+"age="+age+","+
				 prefix+"conf="+confidence.getDBint();
	}

	public static String sqlFieldString( final String prefix) {
		return prefix+"unit_ref,"+
				prefix+"unit_val,"+
				prefix+"age,"+
				prefix+"conf";
	}
	public String sqlValueString() {
		return (refUnitID >0 ? refUnitID : "NULL")+","+
				 (refUnitID >0 ? refPercent : "NULL")+","+
				 age +","+
				 confidence.getDBint();
	}

	/**
	 * JDBC getInt returns 0 for SQL NULL, so a missing reference reads back as a direct age;
	 * wasNull keeps a null age apart from 0.
	 */
	static IGDAge parseRS( ResultSet rs, final String prefix ) throws SQLException {
		int refUnitID = rs.getInt(prefix + "unit_ref");
		int refPercent = rs.getInt(prefix + "unit_val");
		Double age = rs.getDouble(prefix + "age");
		if( rs.wasNull()) age=null;
		Confidence confidence =
			Confidence.getConfidence(rs.getInt(prefix + "conf"));
		return new IGDAge(refUnitID, refPercent, age, confidence);
	}

	/**
	 * Two null ages count as equal whatever the other fields hold; a null age and a non-null age
	 * are never equal.
	 */
	public boolean nullEquals( Object o ) {
		if( age == null )  {
			if( o instanceof IGDAge ) {
				IGDAge comp = (IGDAge) o;
				return comp.age  == null;
			}
		}
		else if( o instanceof IGDAge ) {
			IGDAge comp = (IGDAge) o;
			if( comp.age  != null )
				return equals(comp);
		}
		return false;
	}

	/**
	 * A null age counts as 0, ages within 0.0001 match, and the reference, percent and confidence
	 * must all be identical.
	 */
	@Override
	public boolean equals( Object o ) {
		double age1 = age!= null ? age : 0;

		if( o instanceof IGDAge ) {
			IGDAge comp = (IGDAge) o;
			double age2 = comp.age!= null ? comp.age : 0;

			if( (Math.abs(age1-age2) < 0.0001) &&
					(refUnitID == comp.refUnitID) &&
					(refPercent == comp.refPercent) &&
					(confidence == comp.confidence) )
				return true;
		}
		return false;
	}
}
