/*
 * Lists the supported import file formats. Each constant holds a display name, a multi-line
 * description, the accepted file extensions, an example file name, a set of data types and three
 * flags saying whether an import needs units, a scheme and a country. toString returns the display
 * name, so a constant shows that name wherever it is turned into text. All four constants accept
 * xls and xlsx files and use the same example file name.
 */
package model3;

import java.util.HashSet;
import java.util.Set;

public enum ImportFileReaderType {

    /**
     * Like AKERBP_PETREL_LSTRAT, this constant sets all three flags to true, so an import needs
     * units, a scheme and a country.
     */
    PETREL_LSTRAT(
            "Petrel Lithostratigraphy picks",
            "Lithostratigraphic picks exported (originally) from Petrel. Consists of tops and optionally base picks.\n"+
            "Each pick is on a separate line, with its measured depths and TVD.\n"+
            "Successive lines at the same pick depth containing a top and then base pick indicate a missing unit, which is ignored.\n"+
            "There is an observation number column. These can indicate for deviated wells where picks reoccur in a repeated section.\n"+
            "The file also contains deviation data, which is ignored in this reader.\n"+
            "There is optionally some header lines which are ignored.\n"+
            "For the qualifier column, eroded picks ER are imported as unconformities, and FP as faults.\n"
            ,
            new String[]{"xls","xlsx"},
            "xxxx.xlsx",
            new HashSet(12,3f),
            true,
            true,
            true
    ),



    AKERBP_PETREL_LSTRAT(
            "Petrel Lithostratigraphy picks (AkerBP)",
            "Lithostratigraphic picks exported from Petrel. Consists of tops and optionally base picks.\n"+
            "Each pick is on a separate line, with its measured depths and TVD.\n"
            ,
            new String[]{"xls","xlsx"},
            "xxxx.xlsx",
            new HashSet(12,3f),
            true,
            true,
            true
    ),


    /**
     * Needs a scheme but neither units nor a country, the same as PETREL_SEQUENCE.
     */
    PETREL_CHRONO(
            "Petrel Chronostratigraphy picks",
            "Chronostratigraphic picks exported from Petrel. Consists of tops and optionally base picks.\n"+
           
            "Each pick is on a separate line, with its measured depths and TVD.\n"
            ,
            new String[]{"xls","xlsx"},
            "xxxx.xlsx",
            new HashSet(10),
            false,
            true,
            false
    ),

    PETREL_SEQUENCE(
            "Petrel Sequence picks",
            "Sequence surface picks exported from Petrel. Consists of pick name and measured depth.\n"+

            "Each pick is on a separate line, depth units can be specified.\n"
            ,
            new String[]{"xls","xlsx"},
            "xxxx.xlsx",
            new HashSet(14,3f),
            false,
            true,
            false
    );


    String name;
    String description;
    String[] extensions;
    String example;
    /**
     * Raw Set. The HashSet constructor arguments are an initial capacity and a load factor, so
     * each constant's set starts empty.
     */
    Set dataTypes;
    boolean needsUnits;
    boolean needsScheme;
    boolean needsCountry;

    /**
     * Stores each argument as given, without copying the array or the set.
     */
    ImportFileReaderType(String name, String description,  String[] extentions, String example, Set dataTypes, boolean needsUnits, boolean needsScheme, boolean needsCountry){
        this.name = name;
        this.description = description;
        this.extensions = extentions;
        this.example = example;
        this.dataTypes = dataTypes;
        this.needsUnits = needsUnits;
        this.needsScheme = needsScheme;
        this.needsCountry = needsCountry;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the stored array itself, so changing an element changes the extensions of this
     * constant for every caller.
     */
    public String[] getFileExtensions() {
        return extensions;
    }

    public String getExampleFileName() {
        return example;
    }

    /**
     * Returns the constant's own set rather than a copy, and an enum constant exists once, so
     * anything added through it stays for the rest of the run.
     */
    public Set getDataTypes() {
        return dataTypes;
    }

    public boolean isNeedsUnits() {
        return needsUnits;
    }

    public boolean isNeedsScheme() {
        return needsScheme;
    }

    public boolean isNeedsCountry() {
        return needsCountry;
    }

}
