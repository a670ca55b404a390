/*
 * Holds the company and location of the first row of the licence table, read once in the
 * constructor. setLicence writes new values together with a code derived from both strings by
 * getCode, then updates the fields in memory to match.
 */
package model3;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.valdetix.model3.ws.LicenseCustomer;

import util.SB;

public class Licence implements LicenseCustomer
	{
	SBdb sbdb;
	String company="",location="";
	int code;
	String ecode;

	public Licence(SBdb sbdb) throws SQLException
		{
		this.sbdb=sbdb;
		String sql="SELECT company,location,code FROM "+
			sbdb.DBTableName("licence");
			Statement stmt=sbdb.getDatabase().createStatement();
			ResultSet rs=
			stmt.executeQuery(sbdb.modQuery(sql));
		// With no row, company and location stay "" and code stays 0.
		if(rs.next())
			{
			company=rs.getString("company");
			location=rs.getString("location");
			code=rs.getInt("code");
			// Null columns become empty strings so toString and isValdeTix never meet null.
			if(company==null)
				company="";
			if(location==null)
				location="";
			}
		stmt.close();
		}
		
	public void setLicence(String company, String location) throws SQLException
		{
		int newCode=getCode(company,location);
		// The UPDATE has no WHERE clause, so it applies to every row of the licence table.
		String sql="UPDATE "+
			sbdb.DBTableName("licence")+
			" SET company="+SB.DBString(company)+
			",location="+SB.DBString(location)+
			",code="+newCode;
		Statement stmt=sbdb.getDatabase().createStatement();
		stmt.executeUpdate(sbdb.modQuery(sql));
		stmt.close();

		code=newCode;
		this.company=company;
		this.location=location;
		}
		
	private static int getCode(String s1,String s2)
		{
		int code=0;
		for(int i=0;i<30;i++)
			{
			// Pads both strings with spaces to 30 positions. Because + binds tighter than |, each
			// step computes (code + c1) | c2. With two empty strings, the code goes 32, 96, 160
			// over the first three steps.
			code=code+((i<s1.length())?s1.charAt(i):' ')|((i<s2.length())?s2.charAt(i):' ');
			}
		return code;
		}

	public boolean isValdeTix()
		{
		if(company.startsWith("ValdeTix"))
			return true;
		return false;
		}

	@Override
	public String toString()
		{
		return company+", "+location;
		}

	public String getCompany()
		{
		return company;
		}

	public String getLocation()
		{
		return location;
		}
	}
