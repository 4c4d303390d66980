/*
 * Posts chat messages for one agent under the name "NPC:" followed by the agent entity's numeric
 * id; say hands each message to the chat service with -1 as the first argument.
 */
package zenratia.sim.ai;

import com.simsilica.es.EntityId;
import com.simsilica.net.server.ChatHostedService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentChatProvider {
    static Logger log = LoggerFactory.getLogger(AgentChatProvider.class);
    
    private EntityId agentId;
    private String name;
    private ChatHostedService chatService;
    
    public AgentChatProvider( EntityId agentId, ChatHostedService chatService ) {
        this.agentId = agentId;
        this.name = "NPC:" + agentId.getId();
        this.chatService = chatService;
    }
    
    public void say( String message ) {
        
        chatService.postMessage( -1, name, message );
    }
    
}
