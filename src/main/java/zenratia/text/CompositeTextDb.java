/*
 * Asks several text stores in turn and returns the first non-null text.
 */
package zenratia.text;

public class CompositeTextDb extends AbstractTextDb {
    private AbstractTextDb[] delegates;
    
    public CompositeTextDb( AbstractTextDb... delegates ) {
        this.delegates = delegates;
    }
    
    @Override
    protected String load( String location ) {
        // Calls each delegate's load directly, so the country prefix is applied once, by this
        // class's getText, rather than by each delegate.
        for( AbstractTextDb db : delegates ) {
            String result = db.load(location);
            if( result != null ) {
                return result;
            }
        }
        return null;
    }
        
}
