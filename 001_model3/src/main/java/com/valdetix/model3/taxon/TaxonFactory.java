package com.valdetix.model3.taxon;

/**
 * Builds taxa from their written names.
 */
public final class TaxonFactory {

    private TaxonFactory() {
    }

    /**
     * Parses a name such as "cf. Globigerina (Sub) bulloides ? Smith". Words are split on single
     * spaces. The first word left after stripping qualifiers is the genus, and a following
     * "(...)" word the subgenus. The next words make the species until a subspecies follows a
     * qualified species; the remaining words are the author. The category of the genus is not
     * set and the IDs are 0.
     *
     * @return the taxon, or null if no species name results
     */
    public static Taxon parse(String taxonName) {
        String[] arr = taxonName.split(" ");
        Genus genus = new Genus();
        Taxon taxon = new Taxon();
        taxon.setGenus(genus);
        Qualifier q1 = genus.getQualifier(0);
        Qualifier q2 = genus.getQualifier(1);
        int i = 0;
        while (i < arr.length) {
            if (genus.getGenusName().isEmpty()) {
                String stripped = TaxonQual.stripQualifiers(arr[i], q1, q2);
                if (!stripped.isEmpty()) {
                    genus.setGenusName(stripped);
                }
                i++;
                continue;
            } else if (arr[i].startsWith("(") && i < arr.length - 1) {
                genus.setSubGenus(arr[i].replaceAll("\\(", "").replaceAll("\\)", ""));
                i++;
            }
            q1 = genus.getQualifier(1);
            q2 = taxon.getQualifier(4);
            break;
        }
        if (i == arr.length) {
            return null;
        }
        // the remaining words hold the species name and its qualifiers
        for (; i < arr.length; i++) {
            // a word starting or ending with "?" or a quote moves the qualifiers to the species
            if (q1 == genus.getQualifier(1) &&
                    (arr[i].endsWith(TaxonQual.Q.toString()) || arr[i].startsWith(TaxonQual.Q.toString())) ||
                    arr[i].endsWith(TaxonQual.QUOTE.toString()) || arr[i].startsWith(TaxonQual.QUOTE.toString())) {
                q1 = q2;
                q2 = taxon.getQualifier(5);
            }
            String stripped = TaxonQual.stripQualifiers(arr[i], q1, q2);
            if (q1 == genus.getQualifier(1) && q1.hasQuals()) {
                q1 = q2;
                q2 = taxon.getQualifier(5);
            }
            if (!stripped.isEmpty()) {
                if (!taxon.getSpecies().isEmpty() && taxon.getQualifier(5).hasQuals()) {
                    taxon.setSubSpecies(stripped);
                    i++;
                    break;
                } else {
                    taxon.setSpecies(taxon.getSpecies().isEmpty() ? stripped : taxon.getSpecies() + " " + stripped);
                    q1 = taxon.getQualifier(5);
                    q2 = taxon.getQualifier(6);
                }
            }
        }
        if (taxon.getSpecies().isEmpty()) {
            return null;
        }
        // the rest is the author
        q1 = taxon.getQualifier(6);
        q2 = taxon.getQualifier(7);
        for (; i < arr.length; i++) {
            String stripped = TaxonQual.stripQualifiers(arr[i], q1, q2);
            if (!stripped.isEmpty()) {
                taxon.setAuthor((taxon.getAuthor().isEmpty() ? "" : taxon.getAuthor() + " ") + stripped.trim());
            }
        }
        return taxon;
    }
}
