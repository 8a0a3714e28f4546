/*
 * Runs an election as an application would, printing each outcome. The main method only builds the
 * context; scanning the library package brings in the beans that start the election.
 */
package example;

import com.syvitra.mel.MasterElectionCallable;
import com.syvitra.mel.event.ElectionCompletionEvent;

import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;

// The application's part: a context scanning com.syvitra.mel, with this class as its callable bean and listener.
@ComponentScan("com.syvitra.mel")
public class Example implements MasterElectionCallable, ApplicationListener<ElectionCompletionEvent> {

    private String nodeId;

    public static void main(String[] args) {
        new AnnotationConfigApplicationContext(Example.class);
    }

    @Override
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * The outcome arrives through designatedMaster or designatedSlave, so the flag is ignored.
     */
    @Override
    public void setMaster(boolean master) {
    }

    @Override
    public void designatedMaster() {
        // Prints the id last passed to setNodeId, or null if none has arrived yet.
        System.out.println(nodeId + " MASTER");
    }

    @Override
    public void designatedSlave() {
        System.out.println(nodeId + " SLAVE");
    }

    @Override
    public void onApplicationEvent(ElectionCompletionEvent event) {
        // Prints the event message, which the tests expect to be "SUCCESS".
        System.out.println("Election " + event.getMessage());
    }
}
