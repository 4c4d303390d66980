/*
 * Splits delimited text into rows of fields, turns the rows after a chosen header row into maps
 * keyed by header name, and can index those maps by one column. Data flows from csvToRows to
 * csvToRecords to csvToMap. There is no quoting: every delimiter character splits, so a field
 * cannot contain the delimiter. In each field, the right single quotation mark is replaced with an
 * apostrophe, but fields are not trimmed.
 */
package zenratia.text;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manually rolled CSV utilities...
 */
public class CsvUtils {
    static Logger log = LoggerFactory.getLogger(CsvUtils.class);
 
    public static Map<String, Map<String, String>> csvToMap( String text, int headerRow, String keyField, char delimiter ) {
        List<Map<String,String>> records = csvToRecords(text, headerRow, delimiter);

        // LinkedHashMap keeps file order; a repeated key replaces the earlier record but keeps its
        // first position.
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        for( Map<String, String> record : records ) {
            String id = record.get(keyField);
            // Records that have no value, or an empty value, in the key column are dropped.
            if( Strings.isNullOrEmpty(id) ) {
                continue;
            }
            result.put(id, record);
        }
        return result;
    }

    public static List<Map<String,String>> csvToRecords( String text, int headerRow, char delimiter ) {
        List<List<String>> rows = csvToRows(text, delimiter);

        // Find the header

        if( rows.size() <= headerRow ) {
            throw new IllegalArgumentException("CSV doew not have enough rows to find header row:" + headerRow);
        }

        // headerRow indexes only non-empty lines, because csvToRows drops blank ones; rows above
        // the header are ignored.
        List<String> header = rows.get(headerRow);
        
        List<Map<String,String>> records = new ArrayList<>();
        for( int i = headerRow + 1; i < rows.size(); i++ ) {
            List<String> row = rows.get(i);
            Map<String,String> record = new HashMap<>();
            // A row may be shorter than the header, which leaves those keys out, but each field
            // needs a header column at its index. If header names repeat, the later column's value
            // wins.
            for( int j = 0; j < row.size(); j++ ) {
                record.put(header.get(j), row.get(j));
            }
            
            if( !record.isEmpty() ) {                                
                records.add(record);
            }
        }
        
        return records;
    }

    public static List<List<String>> csvToRows( String text, char delimiter ) {
        List<List<String>> rows = new ArrayList<>();
        
        try( BufferedReader in = new BufferedReader(new StringReader(text)) ) {
            String line;

            // Split out the rows, skipping empty lines
            while( (line = in.readLine()) != null ) {
                int length = line.length();
                if( length == 0 ) {
                    continue;
                }
                
                List<String> row = new ArrayList<>();
                rows.add(row);
                int start = 0;
                // Example with a comma: "a,,b" gives a, an empty field and b, but "a,b," gives
                // only a and b. The check after the loop adds a last field only when text follows
                // the final delimiter.
                for( int i = 0; i < length; i++ ) {
                    char c = line.charAt(i);
                    if( c == delimiter ) {
                        String value = line.substring(start, i);
                        row.add(cleanValue(value));                        
                        start = i + 1;
                    }
                }
                
                if( start < length ) {
                    String value = line.substring(start);
                    row.add(cleanValue(value));                    
                }
                
            }
        } catch( IOException e ) {
            // Shouldn't ever happen
            throw new IllegalArgumentException("Bad CSV format", e);
        }
        
        return rows;
    }
    
    /**
     * Returns the same string when no U+2019 is present; otherwise it copies the string with each
     * one changed to a plain apostrophe.
     */
    public static String cleanValue( String value ) {
        if( value.indexOf('\u2019') < 0 ) {
            return value;
        }
        // Some characters that I've found that we need to clean up
        // RIGHT SINGLE QUOTATION MARK
        int length = value.length();
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < length; i++ ) {
            char c = value.charAt(i);
            if( c == '\u2019' ) {
                c = '\'';
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
