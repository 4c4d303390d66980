package zenratia.sim;

import com.simsilica.es.EntityId;

import java.util.List;

/**
 *  Can publish some diagnostic information, either overall or
 *  as a list of diagnostics for a specific entity.
 */
public interface DiagnosticsProducer {
 
    /**
     * An overall diagnostic summary.
     */
    public String getDiagnostics();
 
    /**
     * Diagnostic lines for a single entity.
     */
    public List<String> getDiagnostics( EntityId entityId );
}
