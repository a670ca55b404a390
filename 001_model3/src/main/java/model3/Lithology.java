package model3;

import java.awt.Color;
import java.awt.Graphics;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.StringTokenizer;

import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * View of lithology including access to the lithology patterns.
 * 
 * Implements comparable by description.
 *
 */
public class Lithology implements Comparable<Lithology> {
    
    /**
     * A non-null sbdb marks an instance as loaded from the database. The setters refuse to change
     * such an instance, and only copies, which leave sbdb null, can be edited.
     */
    SBdb sbdb;
    
    private int lithID;
    private String descr;
    private String abr;
    private char cmp;
    private float grainSize=0.0f; // Associated grain size in mm
    private String patDescr; // Pattern description
    
    // Generic pattern components.
    private float magnif; // mm to degrees
    private Color backColour;
    private int nLines; // Number of lines making up the pattern
    private float width; // Pattern size in degrees
    private float height; // As above
    
    // Components of the lithology pattern.
    private int myRed = 0;
    private int myGreen = 0;
    private int myBlue = 0;
    private float[] x1 = null;
    private float[] x2 = null;
    private float[] y1 = null;
    private float[] y2 = null;
    private String[] oType = null;
    private Color[] colour = null;
    private float[] lineWidth = null;
    private int[] style = null;
    
    /**
     * Holds the two-character hex pairs taken from the pattern colour token. They are copied but
     * not otherwise read in this class.
     */
    private String r,g,b; // Colour components parsed from the hex background colour.
    
    /**
     * Sort order for base lithologies.
     */
    private int sortOrder;

    /**
     * Create a fresh lithology. Note that this class is basically immutable
     * except for the grain size, sort order and it's associated patterns.
     * @param SB Handle for the current db.
     * @param lithID
     * @param descr
     * @param abr
     * @param cmp
     * @param grainSize
     * @param sortOrder
     * @throws java.sql.SQLException
     */
    public Lithology(SBdb SB, int lithID, String descr, String abr, char cmp, float grainSize, int sortOrder) throws SQLException {
        // Setting sbdb here means loadPattern can query the database and makes this instance
        // reject the setters.
        sbdb = SB;
        this.lithID = lithID;
        this.descr = descr;
        this.abr = abr;
        this.cmp = cmp;
        this.grainSize = grainSize;
        this.sortOrder = sortOrder;
        // Throws IllegalStateException if the lithology has no line 0 pattern row, so every row
        // read by Lithdesc needs one.
        loadPattern();
    }

    /**
     * Dummy lithology containing only ID as a pre-step to loading from database. 
     * Note that this lithology will not load the pattern from the database.
     * @param lithID 
     */
    public Lithology(int lithID) {
        // Only the ID is set. The pattern arrays stay null, so copying this instance with copy()
        // throws NullPointerException.
        this.lithID = lithID;
    }

    /**
     * Copy constructor for lithology components.
     * @param rhs The lithology to be assigned to this.
     */
    public Lithology(Lithology rhs) {
        copy(rhs);
    }

    /**
     * Shared component of copy construction. The pattern arrays are copied.
     * @param rhs 
     */
    final void copy(Lithology rhs) {
        // sbdb is not copied, so the copy stays null and can be changed through the setters before
        // being passed to update().
        this.lithID = rhs.lithID;
        this.descr = rhs.descr;
        this.abr = rhs.abr;
        this.cmp = rhs.cmp;
        this.grainSize = rhs.grainSize;
        
        // The same String, Color and patDescr references are shared with rhs. Only the arrays are
        // new, so changing an array element in the copy leaves the original alone.
        this.patDescr = rhs.patDescr;
        
        this.magnif = rhs.magnif;
        this.backColour = rhs.backColour;
        this.nLines = rhs.nLines;
        this.width = rhs.width;
        this.height = rhs.height;
        
        this.myRed = rhs.myRed;
        this.myGreen = rhs.myGreen;
        this.myBlue = rhs.myBlue;
        // rhs must have loaded pattern arrays; a null array throws NullPointerException.
        this.x1 = new float[rhs.x1.length];
        int i=0;
        for (float f : rhs.x1) {
            this.x1[i++] = f;
        }
        this.x2 = new float[rhs.x2.length];
        i=0;
        for (float f : rhs.x2) {
            this.x2[i++] = f;
        }
        this.y1 = new float[rhs.y1.length];
        i=0;
        for (float f : rhs.y1) {
            this.y1[i++] = f;
        }
        this.y2 = new float[rhs.y2.length];
        i=0;
        for (float f : rhs.y2) {
            this.y2[i++] = f;
        }
        this.oType = new String[rhs.oType.length];
        i=0;
        for (String s : rhs.oType) {
            this.oType[i++] = s;
        }
        this.colour = new Color[rhs.colour.length];
        i=0;
        for (Color c : rhs.colour) {
            this.colour[i++] = c;
        }
        this.lineWidth = new float[rhs.lineWidth.length];
        i=0;
        for (float f : rhs.lineWidth) {
            this.lineWidth[i++] = f;
        }
        this.style = new int[rhs.style.length];
        i=0;
        for (int k : rhs.style) {
            this.style[i++] = k;
        }
        this.r = rhs.r;
        this.g = rhs.g;
        this.b = rhs.b;
        this.sortOrder = rhs.sortOrder;
    }
    
    /**
     * Set up the lithology pattern from the database. Line 0 holds the generic
     * pattern parameters and background colour; the remaining lines describe the
     * individual pattern elements.
     * @throws java.sql.SQLException
     */
    private void loadPattern() throws SQLException {
        // The SQL is built by concatenation, but lithID is an int so only digits go into the text.
        String sql = "SELECT descr FROM " + sbdb.DBTableName("SBLTHPAT") + " WHERE lith_id=" + lithID + " AND line=0";
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            // Check that we retrieved one record
            if (!rs.next()) {
                throw new IllegalStateException("Attempt to load lithology pattern with no line descriptor: " + lithID);
            }
            patDescr = rs.getString("descr");
            boolean returndelim = false;
            // Commas and spaces both separate tokens, so "1.5, 10,20" gives three tokens. Empty
            // fields between delimiters are skipped, which moves the later fields into earlier
            // positions.
            StringTokenizer token = new StringTokenizer(patDescr, ", ", returndelim);
            int ptr = 0;
            float m = 1f; // mm to degrees
            float patWidth = 0; // Pattern size in degrees
            float patHeight = 0; // As above
            int znl = 0;
            Color bc = null;
            while (token.hasMoreTokens()) {
                switch (ptr) {
                    case 0: // Scales mm to degrees
                        m = Float.parseFloat(token.nextToken());
                        break;
                    case 1: // Width in degrees
                        // Width and height use the scale from token 0, so token 0 must come first.
                        // For example, "0.5, 10, 20" gives width 5 and height 10.
                        patWidth = m * Float.parseFloat(token.nextToken());
                        break;
                    case 2: // Height in degrees
                        patHeight = m * Float.parseFloat(token.nextToken());
                        break;
                    case 3: // Number of lines in the pattern
                        znl = Integer.parseInt(token.nextToken());
                        break;
                    case 4: // Background colour as hex value
                        bc = null;
                        String colourToken = token.nextToken();
                        colourToken = colourToken.toUpperCase();
                        try {
                            // The hex pairs are read from characters 2 to 7, so the first two
                            // characters are skipped. For the token "&H0000FF&", the pairs are 00,
                            // 00 and FF.
                            r = colourToken.substring(2, 4);
                            g = colourToken.substring(4, 6);
                            b = colourToken.substring(6, 8);
                            int red = Integer.parseInt(r, 16);
                            int green = Integer.parseInt(g, 16);
                            int blue = Integer.parseInt(b, 16);
                            // The first pair becomes blue and the last becomes red. With the
                            // example above, the result is Color(255, 0, 0). A short or bad token
                            // leaves the background null and only prints a warning.
                            bc = new Color(blue, green, red);
                        } catch (Exception e) {
                            System.out.println("Error decoding colour for lith pattern: " + lithID + "," + patDescr);
                        }
                        break;
                    default:
                }
                ptr++;
            }
            // Store the parsed values (znl = number of lines)
            magnif = m;
            backColour = bc;
            nLines = znl;
            width = patWidth;
            height = patHeight;
            // Set the array sizes
            x1 = new float[nLines];
            y1 = new float[nLines];
            x2 = new float[nLines];
            y2 = new float[nLines];
            colour = new Color[nLines];
            lineWidth = new float[nLines];
            oType = new String[nLines];
            style = new int[nLines];
            rs.close();

            sql = "SELECT line, descr FROM ";
            sql = sql + sbdb.DBTableName("SBLTHPAT") + " WHERE lith_id=" + lithID + " AND line > 0 ORDER BY line";
            rs = stmt.executeQuery(sbdb.modQuery(sql));

                // Read into arrays addressed by line-1.
                // Colour pen lines ("CP"/"CB") carry style, width and colour components
                // in the positions used for coordinates by other object types.
            while (rs.next()) {
                // Line numbers start at 1, so line 1 goes into index 0.
                int i = rs.getInt("line") - 1;
                patDescr = rs.getString("descr");
                ptr = 0;
                // These defaults are set for every pattern line. Non-pen lines keep width 0.1,
                // style 0 and a null colour.
                lineWidth[i] = 0.1f;
                colour[i] = null;
                style[i] = 0;
                StringTokenizer token2 = new StringTokenizer(patDescr, ", ", returndelim);
                while (token2.hasMoreTokens()) {
                    switch (ptr) {
                        case 0: // Object type for each line
                            oType[i] = token2.nextToken();
                            // Object type should never be null but check and
                            // warn. In this case the rest will end up null!
                            if (oType[i] == null) {
                                System.out.println("oType null for lithID: " + lithID + " , line=" + (i+1));
                            }
                            break;
                        case 1: // Pen style or x1
                            // Other types are matched case-sensitively. A null oType would fail
                            // here, although nextToken never returns null.
                            if ((oType[i].compareTo("CP") == 0) || (oType[i].compareTo("CB") == 0)) {
                                style[i] = Integer.parseInt(token2.nextToken());
                            } else {
                                x1[i] = magnif * Float.parseFloat(token2.nextToken());
                            }
                            break;
                        case 2: // Line width or y1
                            if ((oType[i].compareTo("CP") == 0) || (oType[i].compareTo("CB") == 0)) {
                                lineWidth[i] = Float.parseFloat(token2.nextToken());
                            } else {
                                y1[i] = magnif * Float.parseFloat(token2.nextToken());
                            }
                            break;
                        case 3: // Requires colour tokens
                            if ((oType[i].compareTo("CP") == 0) || (oType[i].compareTo("CB") == 0)) {
                                // The colour parts are stored in instance fields, not per-line
                                // fields, so a pen line with fewer than six tokens takes the
                                // missing parts from the pen line before it.
                                myRed = Integer.parseInt(token2.nextToken());
                            } else {
                                x2[i] = magnif * Float.parseFloat(token2.nextToken());
                            }
                            break;
                        case 4: // See above for colour tokens
                            if ((oType[i].compareTo("CP") == 0) || (oType[i].compareTo("CB") == 0)) {
                                myGreen = Integer.parseInt(token2.nextToken());
                            } else {
                                y2[i] = magnif * Float.parseFloat(token2.nextToken());
                            }
                            break;
                        case 5: // See above for colour tokens
                            if ((oType[i].compareTo("CP") == 0) || (oType[i].compareTo("CB") == 0)) {
                                myBlue = Integer.parseInt(token2.nextToken());
                            } else {
                                // Both position 4 and position 5 write y2, so for non-pen lines
                                // the sixth token replaces the fifth.
                                y2[i] = magnif * Float.parseFloat(token2.nextToken());
                            }
                            break;
                    }
                    ptr++;
                    if ((oType[i].compareTo("CP") == 0) || (oType[i].compareTo("CB") == 0)) {
                        // The colour is rebuilt after every token. For example, "CP, 0, 0.2, 255,
                        // 0, 0" ends as Color(255, 0, 0).
                        colour[i] = new Color(myRed, myGreen, myBlue);                        
                    }
                }
            }
        }
    }

    /**
     * Encode the lithology descriptor for later parsing. Needed because
     * the schema groups all parameters for a lithology into a single
     * description and we will be changing the colour.
     * @param lith
     * @return Encoded line 0 for pattern
     */
    private static String encodeDescr(Lithology lith) {
        String descr = lith.magnif+", ";
        // Width and height are divided by the scale to give back the values stored in the
        // database. A scale of 0 would give Infinity or NaN here.
        descr += lith.width/lith.magnif+", ";
        descr += lith.height/lith.magnif+", ";
        descr += lith.nLines+", ";
        // The colour is written in blue, green, red order to match the way loadPattern reads it.
        // Color(255, 0, 0) is written as "&H0000FF&". A null background colour throws
        // NullPointerException.
        String hex = String.format("%02X%02X%02X", lith.backColour.getBlue(), lith.backColour.getGreen(), lith.backColour.getRed());
        assert(hex.length()==6);
        descr += "&H"+hex+"&";
        return descr;
    }
    
    /**
     * @return Is this lithology one of the qualifiers?
     */
    public boolean isQual() {
        // Returns true for A, Y, Q and S, the same characters that Lithdesc puts into its category
        // lists.
        if (cmp == 'A') {
            return true;
        }
        switch (cmp) {
            case 'Y':
            case 'Q':
                return true;
            case 'S':
                return true;
            default:
        }
        return false;
    }
    /**
     * Get the macro scale factor for converting mm to degrees of arc.
     * @return Conversion factor.
     */
    public float getMagnif() {
        return magnif;
    }

    /**
     * @return the backColour
     */
    public Color getBackColour() {
        return backColour;
    }

    /**
     * @return the nLINES
     */
    public int getNLines() {
        return nLines;
    }

    /**
     * @return the width
     */
    public float getWidth() {
        return width;
    }

    /**
     * @return the height
     */
    public float getHeight() {
        return height;
    }

    /**
     * @return the x1
     */
    public float[] getX1() {
        return x1;
    }

    /**
     * @return the y1
     */
    public float[] getY1() {
        return y1;
    }

    /**
     * @return the x2
     */
    public float[] getX2() {
        return x2;
    }

    /**
     * @return the y2
     */
    public float[] getY2() {
        return y2;
    }

    /**
     * @return the oType
     */
    public String[] getOType() {
        return oType;
    }

    /**
     * Pen colour per pen line. Only defined for some pattern lines.
     * @return the colour
     */
    public Color[] getPenColour() {
        return colour;
    }

    /**
     * Pen style per pen line. Only defined for some pattern lines.
     * @return the style of the pen
     */
    public int[] getStyle() {
        return style;
    }

    /**
     * Line thickness (only defined for some pattern lines)
     * @return the lineWidth
     */
    public float[] getLineWidth() {
        return lineWidth;
    }

    /**
     * Gets the pattern description most recently read from the database.
     * @return Description of the pattern.
     */
    public String getPatDescr() {
        return patDescr;
    }

    /**
     * Get the sort order for base level lithologies.
     * @return The sort order.
     */
    public int getSortOrder() {
        return sortOrder;
    }
     
    @Override
    public String toString() {
        return descr;
    }

    /**
     * Used for rendering lithologies in the vertical section panel.
     * @return 
     */
    public Color getColour() {
        // The colours depend on fixed lithology IDs, not on the loaded pattern or background
        // colour. Any ID not listed is drawn gray.
        switch (lithID) {
            case 1001:
                return Color.LIGHT_GRAY;
            case 1003:
                return Color.GREEN;
            case 1005:
                return Color.GREEN;
            case 1006:
                return Color.GREEN;
            case 1007:
                return Color.GREEN;
            case 1008:
                return Color.YELLOW;
            case 1009:
                return Color.YELLOW;
            case 1010:
                return Color.YELLOW;
            case 1011:
                return Color.YELLOW;
            case 1012:
                return Color.YELLOW;
            case 1013:
                return Color.YELLOW;
            case 1014:
                return Color.YELLOW;
            case 1015:
                return Color.YELLOW;
            case 1016:
                return Color.YELLOW;
            case 1017:
                return Color.YELLOW;
            case 1018:
                return Color.YELLOW;
            case 1020:
                return Color.BLACK;
            case 1030:
            case 1031:
            case 1032:
            case 1033:
            case 1034:
            case 1035:
            case 1036:
            case 1037:
            case 1038:
            case 1039:
            case 1040:
            case 1041:
                return Color.CYAN;
            case 1043:
                return new Color(200, 255, 200);
            case 1044:
                return new Color(200, 255, 200);
            case 1047:
                return Color.ORANGE;
            case 1053:
                return Color.LIGHT_GRAY;
        }
        return Color.GRAY;
    }
    
    /**
     * Paint this lithology into the specified graphics context. Detailed patterns
     * don't make rapid viewing of great depths practical so we use a simple
     * colouring scheme.
     * @param g Graphics context to be used.
     * @param left Left edge of lithology column in pixels.
     * @param top Top bound of this lithology in pixels.
     * @param width Column width in pixels.
     * @param height Lithology height in pixels.
     */
    public void paintComponent(Graphics g, int left, int top, int width, int height) {
        g.setColor(getColour());        
        g.fillRect(left, top, width, height);        
    }

    /**
     * Accessor for database value.
     * @return the lithID
     */
    public int getLithID() {
        return lithID;
    }

    /**
     * Accessor for database value.
     * @return the descr
     */
    public String getDescr() {
        return descr;
    }

    /**
     * Accessor for database value
     * @return the abbreviation
     */
    public String getAbr() {
        return abr;
    }

    /**
     * Accessor for database value
     * @return the cmp
     */
    public char getCmp() {
        return cmp;
    }

    /**
     * Get grain size for this lithology in mm.
     * @return the grainSize
     */
    public float getGrainSize() {
        return grainSize;
    }
    
    public void setGrainSize(float grain) throws SBException {
        // These setters only work on instances with no database handle, such as copies.
        if (sbdb != null) {
            throw new SBException("Attempt to modify lithology");
        }
        grainSize = grain;
    }

    public void setBackColour(Color colour) throws SBException {
        if (sbdb != null) {
            throw new SBException("Attempt to modify lithology");
        }
        backColour = colour;
    }

    public void setSortOrder(int order) throws SBException {
        if (sbdb != null) {
            throw new SBException("Attempt to modify lithology");
        }
        sortOrder = order;        
    }
    
    /**
     * Update the lithology with this revised copy, which
     * also updates the database.
     * @param rhs Revised copy of this lithology.
     * @throws java.sql.SQLException On failure (e.g., database deadlock)
     * @throws util.SBException Internal exception on error.
     * @throws util.SBPermissionException 
     */
    public void update(Lithology rhs) throws SQLException, SBException, SBPermissionException {
        // Check for mismatched IDs
        if (this.lithID != rhs.lithID) throw new SBException("Attempt to update lithology with wrong matching ID: " + this.lithID + "/" + rhs.lithID);
        // Check for write permissions - exception on permission denial 
        if (!SBRestrictable.canWrite(sbdb)) throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        // Write out new values to database
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            // Text fields go through SB.DBString, while numbers are inserted directly. grain_size
            // uses Float.toString, so NaN or Infinity would produce invalid SQL.
            String sql = "UPDATE " + sbdb.DBTableName("lithdesc") +
                        " SET descr=" + SB.DBString(rhs.descr) +
                        ",abr=" + SB.DBString(rhs.abr) +
                        ",grain_size=" + rhs.getGrainSize() +
                        ",sort_order=" + rhs.sortOrder +
                        " WHERE lith_id=" + this.lithID;
            stmt.executeUpdate(sbdb.modQuery(sql));
            // The pattern row is only rewritten when the background colour changed. It is rebuilt
            // from rhs, so rhs must hold this lithology's pattern parameters.
            if (!Objects.equals(this.backColour, rhs.backColour)) {
                sql = "UPDATE " + sbdb.DBTableName("SBLTHPAT") +
                        " SET descr=" + SB.DBString(encodeDescr(rhs)) +
                        " WHERE lith_id=" + this.lithID + " AND line=0";
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }
        // If successful, update this instance to match
        this.descr = rhs.descr;
        this.abr = rhs.abr;
        this.grainSize = rhs.grainSize;
        this.sortOrder = rhs.sortOrder;
        this.backColour= rhs.backColour;
    }
    
    public void setDescr(String text) throws SBException {
        if (sbdb != null) {
            throw new SBException("Attempt to modify lithology");
        }
        descr = text;
    }
    
    public void setAbr(String text) throws SBException {
        if (sbdb != null) {
            throw new SBException("Attempt to modify lithology");
        }
        abr = text;
    }
    
    /**
     * Set the lithology's ID. For internal use only!
     * @param lithID New ID for this lithology.
     */
    void setLithID(int lithID) {
        // Does not check whether sbdb is set, and changes the value used by hashCode and equals.
        this.lithID = lithID;
    }

    /**
     * Sort by description alphabetically.
     * @param o
     * @return Alphabetic sort order (equality not checked, only lexicographic order).
     */
    @Override
    public int compareTo(Lithology o) {
        // A null descr throws NullPointerException. Two different lithologies with the same
        // description compare as 0, which does not match equals.
        return descr.compareTo(o.descr);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // This uses the same fields as equals, so hashCode stays consistent with equals. Pattern
        // data and backColour are left out of both.
        hash = 19 * hash + this.lithID;
        hash = 19 * hash + Objects.hashCode(this.descr);
        hash = 19 * hash + Objects.hashCode(this.abr);
        hash = 19 * hash + this.cmp;
        hash = 19 * hash + Float.floatToIntBits(this.grainSize);
        hash = 19 * hash + Objects.hashCode(this.sortOrder);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Lithology other = (Lithology) obj;
        // Since grain size is part of equality, changing it changes equals, so list contains()
        // checks in Lithdesc depend on it staying the same.
        if (this.lithID != other.lithID) {
            return false;
        }
        if (this.cmp != other.cmp) {
            return false;
        }
        if (Float.floatToIntBits(this.grainSize) != Float.floatToIntBits(other.grainSize)) {
            return false;
        }
        if (!Objects.equals(this.descr, other.descr)) {
            return false;
        }
        if (!Objects.equals(this.abr, other.abr)) {
            return false;
        }
        if (!Objects.equals(this.sortOrder, other.sortOrder)) {
            return false;
        }
        return true;
    }

}
