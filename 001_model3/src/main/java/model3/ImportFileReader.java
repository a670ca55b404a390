package model3;

public interface ImportFileReader{

    public class ImportFileReaderColumn{

        /**
         * Any of these names may match a file header.
         */
        String[] names;
        int colNumber; //expected column number
        Boolean required; //null == ignored, true == required, false == optional
        int index;
        String columnNameInFile;
        
        ImportFileReaderColumn(int colNumber, Boolean required,  String... names ){
            index = -1;
            columnNameInFile=null;
            this.colNumber = colNumber;
            this.required = required;
            this.names = names;
            
        }

        @Override
        public String toString() {
            String n = "";
            for(String s:names){
                n+=s+ " / ";
            }
            // Removes the trailing "/ " but leaves a space. An empty names array makes the
            // substring index -2 and throws.
            n=n.substring(0, n.length()-2);
            if(required==null){
                n+="[IGNORED]";
            }else if(required){
                n+= "[REQUIRED]";
            }else{
                n+= "[OPTIONAL]";
            }
            return n;
        }

    }

    public ImportFileReaderType getType();

    public ImportFileReaderColumn[] getColumns();

    /**
     * Records the supplied index on the first non-ignored column having a name matching the cell text (ignoring case).
     * @param cell text
     * @param index index of the column in the file
     */
    default public void setArrayIndex(String cell, int index){
        ImportFileReaderColumn[] COLUMNS = getColumns();
        // The columns are static in the readers: the first header cell of a file clears the
        // indexes left by the previous file.
        if(index==0) for(ImportFileReaderColumn c:COLUMNS) c.index = -1;
        for(int pos=0;pos<COLUMNS.length;pos++){
            for(String colTitle:COLUMNS[pos].names){
                // Ignored columns (required null) are never matched. The first match wins, so a
                // header can fill only one column.
                if(cell.equalsIgnoreCase(colTitle) && COLUMNS[pos].required!=null){
                    COLUMNS[pos].index = index;
                    COLUMNS[pos].columnNameInFile = cell;
                    return;
                }
            }
        }
    }

    default public String checkColumns(){
       ImportFileReaderColumn[] COLUMNS = getColumns();
        //check required and duplicate columns
        for(int pos=0;pos<COLUMNS.length;pos++){
            // Checks are made in column order and only the first problem found is reported. Null
            // means the columns are acceptable.
            if(COLUMNS[pos].required!=null && COLUMNS[pos].required && COLUMNS[pos].index==-1){
                String err = "Required column not found: ";
                for(String s:COLUMNS[pos].names) err+=s+"/";
                err = err.substring(0, err.length()-1);
                return err;
            }
            for(int pos2=0;pos2<COLUMNS.length;pos2++){
                // Unmatched columns keep index -1 and are skipped, so only headers that were
                // actually matched can clash.
                if(pos!=pos2 && COLUMNS[pos].index>=0 && COLUMNS [pos].index==COLUMNS[pos2].index){
                    return "Duplicate columns found: "+COLUMNS[pos].columnNameInFile+" + "+COLUMNS[pos2].columnNameInFile;
                }
            }
        }
        return null;
    }

    default public ImportFileReaderColumn getColumn(int index){
        for(ImportFileReaderColumn col:getColumns()){
            // Returns the first column recorded at this file index, or null if none.
            if(col.index==index) return col;
        }
        return null;
    }

}
