/*
 * Keeps per-user preferences as text rows in the pref_user table, keyed by pref_key plus the user
 * id taken from sbdb.user. Every typed getter and putter converts to and from a string and goes
 * through getString or putString, which build the SQL and pass it through sbdb.modQuery. The try
 * variants catch SQLException, log it, and in the getter case return null. The os.name variants
 * choose between two keys, so the same setting can be stored separately per platform.
 */
package model3;

import java.awt.Color;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import util.SB;

public class Lastval 
	{
	/**
	 * Returns the first character of the stored text, or '\0' when the text is empty, for example
	 * when the key has no row and getString gives "".
	 */
	public static char getChar(SBdb sbdb, String item) throws SQLException
		{
		String str = getString(sbdb, item);
		char result = '\0';
		if(str.length() > 0)
			{
			result = str.charAt(0);
			}
		return result;
		}

	public static void putChar(SBdb sbdb, String item, char value) throws SQLException
		{
		String str = "" + value;
		putString(sbdb, item, str);
		}

	public static int getInt(SBdb sbdb, String item) throws SQLException
		{
		return getInt(sbdb, item, 0);
		}

	/**
	 * For example "42" gives 42. A missing key or empty text gives defaultValue. "4x" prints a
	 * message to standard output and also gives defaultValue.
	 */
	public static int getInt(SBdb sbdb, String item, int defaultValue) throws SQLException
		{
		String str = getString(sbdb, item);
		int result = defaultValue;
		if(str != null && str.length() > 0)
			{
			try
				{
				result = Integer.parseInt(str);
				}
			catch(Exception e)
				{
				System.out.println("Error getting lastval int value: " + str);
				}
			}
		return result;
		}

	public static void putInt(SBdb sbdb, String item, int value) throws SQLException
		{
		String str = "" + value;
		putString(sbdb, item, str);
		}

	/**
	 * Reads only the current user's row for this key. The result is "" when no row exists, and
	 * null when the column holds SQL NULL, as JDBC's getString does.
	 */
	public static String getString(SBdb sbdb, String item) throws SQLException
		{
		String result = "";

		String sql = "SELECT pref_value FROM " + sbdb.DBTableName("pref_user")
				+ " WHERE pref_key=" + SB.DBString(item)+" AND user_id="+sbdb.user.getUsrID();
		try(
		Statement stmt = sbdb.getDatabase().createStatement();)
			{
			ResultSet rs;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if(rs.next())
				{
				result = rs.getString("pref_value");
				}
			}
		return result;
		}

	///Uses the UNIX (Solaris) item when running on SunOS,
	///otherwise the Windows item.
	public static String getString(SBdb sbdb, String windowsItem, String unixItem) throws SQLException
		{
		if(System.getProperty("os.name").equals("SunOS"))
			return getString(sbdb, unixItem);
		else
			return getString(sbdb, windowsItem);
		}

	///Uses the UNIX (Solaris) item when given and running on SunOS,
	///otherwise the Windows item.
	public static void putString(SBdb sbdb, String windowsItem, String unixItem, String value) throws SQLException
		{
		// A null unixItem falls through to windowsItem, even on SunOS.
		if(unixItem!=null&&System.getProperty("os.name").equals("SunOS"))
			putString(sbdb, unixItem, value);
		else
			putString(sbdb, windowsItem, value);
		}

	/**
	 * Acts as an upsert: it updates an existing row, inserts a missing one, and deletes the row
	 * for a null or empty value. A later getString of that key therefore returns "".
	 */
	public static void putString(SBdb sbdb, String item, String value) throws SQLException
		{
		try(Statement stmt = sbdb.getDatabase().createStatement();)
			{
			ResultSet rs;
			String sql;
			if(value != null && !value.isEmpty())
				{
				sql = "SELECT pref_value FROM " + sbdb.DBTableName("pref_user") + " WHERE pref_key="
						+ SB.DBString(item)+" AND user_id="+sbdb.user.getUsrID();
				rs = stmt.executeQuery(sbdb.modQuery(sql));

				if(rs.next())
					{
					String existingValue = rs.getString("pref_value");
					// Skips the UPDATE when the stored text already matches, so an unchanged value
					// causes no write.
					if(value != null && !value.equals(existingValue))
						{//overwrite old value:
						sql = "UPDATE " + sbdb.DBTableName("pref_user")
								+ " set pref_value="+SB.DBString(value)
								+ " WHERE pref_key="+SB.DBString(item)+" AND user_id="+sbdb.user.getUsrID();
						stmt.executeUpdate(sbdb.modQuery(sql));
						}
					}
				else
					{
					sql = "INSERT INTO " + sbdb.DBTableName("pref_user")
							+ " (pref_value,pref_key,user_id) VALUES ("+SB.DBString(value)+","
							+ SB.DBString(item)+","+sbdb.user.getUsrID()+")";
					stmt.executeUpdate(sbdb.modQuery(sql));
					}

				}
			else//If we are told an empty value just remove field from Database
				{
				sql = "DELETE FROM " + sbdb.DBTableName("pref_user") + " WHERE pref_key="
						+ SB.DBString(item)+" AND user_id="+sbdb.user.getUsrID();
				stmt.executeUpdate(sbdb.modQuery(sql));
				}
			}
		}

	public static String tryGetString(SBdb sb, String item)
		{
		// Stays null only when the query fails. This separates a failure from a missing key, which
		// getString reports as "".
		String setting = null;

		try
			{
			setting = getString(sb, item);
			}
		catch(SQLException ex)
			{
			Logger.getLogger(Lastval.class.getName()).log(Level.SEVERE,
					"Error gettting user preference.", ex);
			}

		return setting;
		}

	public static void tryPutString(SBdb sbdb, String item, String value)
		{
		try
			{
			putString(sbdb, item, value);
			}
		catch(SQLException ex)
			{
			Logger.getLogger(Lastval.class.getName()).log(Level.SEVERE,
					"Error setting user preference.", ex);
			}
		}

	public static String tryGetString(SBdb sb, String windowsItem, String unixItem)
		{
		String setting = null;
		try
			{
			setting = getString(sb, windowsItem, unixItem);
			}
		catch(SQLException ex)
			{
			Logger.getLogger(Lastval.class.getName()).log(Level.SEVERE,
					"Error gettting user preference.", ex);
			}

		return setting;
		}

	public static void tryPutString(SBdb sbdb, String windowsItem, String unixItem, String value)
		{
		try
			{
			putString(sbdb, windowsItem, unixItem, value);
			}
		catch(SQLException ex)
			{
			Logger.getLogger(Lastval.class.getName()).log(Level.SEVERE,
					"Error setting user preference.", ex);
			}
		}

	public static void putColour(SBdb db, String item,
			Color colour) throws SQLException
		{
		// Stores only red, green and blue, so Color(255,128,0) becomes "255,128,0" and any alpha
		// is lost.
		String colourString = colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue();
		putString(db, item, colourString);
		}

	public static Color getColour(SBdb db, String item) throws SQLException
		{
		Color colour = null;
		String colourString = Lastval.getString(db, item);
		if(colourString != null && colourString.length() > 0)
			{
			String[] comps = colourString.split(",");
			// Text without exactly three comma-separated parts, such as "255,128", gives null. A
			// non-numeric part makes Integer.parseInt throw NumberFormatException.
			if(comps.length == 3)
				{
				colour = new Color(Integer.parseInt(comps[0]),
						Integer.parseInt(comps[1]), Integer.parseInt(comps[2]));
				}
			}
		return colour;
		}

	public static void deleteLike(SBdb sbdb, String likeItem) throws SQLException
		{
		// Appends % so that the LIKE matches every key starting with likeItem. The WHERE clause
		// has no user_id condition, so rows of all users match.
		String sql = "DELETE FROM " + sbdb.DBTableName("PREF_USER") + " WHERE pref_key like("
				+ SB.DBString(likeItem + "%")+")";
		try(Statement stmt = sbdb.getDatabase().createStatement();)
			{
			stmt.executeUpdate(sbdb.modQuery(sql));
			}
		}

	public static void delete(SBdb sbdb, String item) throws SQLException
		{
		String sql = "DELETE FROM " + sbdb.DBTableName("PREF_USER") + " WHERE pref_key="
				+ SB.DBString(item)+" AND user_id="+sbdb.user.getUsrID();
		try(Statement stmt = sbdb.getDatabase().createStatement();)
			{
			stmt.executeUpdate(sbdb.modQuery(sql));
			}
		}

	}
