/*
 * Checks what the data session serves a logged-in client: fabric and swatch catalogues that match
 * the server's indexes, text looked up by locale, and typed data requests. A second test checks
 * inventory slot sizes on their own.
 */
package zenratia.net.server;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.simsilica.mathd.Vec3d;

import zenratia.fabric.FabricTypeIndex;
import zenratia.fabric.SwatchShapeIndex;
import zenratia.fabric.io.FabricTypeData;
import zenratia.fabric.io.SwatchShapeData;
import zenratia.item.InventorySize2d;
import zenratia.item.ItemSizeHandler;
import zenratia.net.DataRequest;
import zenratia.net.TestClient;

import static org.junit.jupiter.api.Assertions.*;

public class DataSessionHostedServiceTest {

    @Test
    public void servesFabricsSwatchesTextAndRequests() throws Exception {
        try( TestClient c = TestClient.loggedIn() ) {
            assertNotNull(c.await("data session"));
            FabricTypeData fabrics = c.data.getFabricTypeData();
            assertEquals(FabricTypeIndex.getTypeCount(), fabrics.types.length);
            assertEquals(FabricTypeIndex.get(1).getFullName(), fabrics.types[1].getFullName());
            assertEquals(FabricTypeIndex.getBadTypeIndex(), fabrics.badTypeIndex);
            SwatchShapeData swatches = c.data.getSwatchShapeData();
            assertEquals(SwatchShapeIndex.getShapeCount(), swatches.shapes.length);
            assertEquals(SwatchShapeIndex.get(1).getFullName(), swatches.shapes[1].getFullName());

            // A country's text is looked up first in the folder of its code
            String id = "races/human-summary.txt";
            String plain = c.data.getText(id);
            assertNotNull(plain);
            // A French copy is written into the world's text folder and deleted in finally, so
            // later tests see only the plain text.
            File fr = TestServer.get().getWorldManager().getInfo().getFile("text-db/FR/" + id);
            fr.getParentFile().mkdirs();
            Files.writeString(fr.toPath(), "Résumé");
            try {
                // Without a locale set, the plain text is still served even though the French file
                // exists.
                assertEquals(plain, c.data.getText(id));
                c.data.setLocale("FR");
                // setLocale is not awaited, so the check polls until the served text changes.
                assertTrue(TestServer.waitFor(5, () -> "Résumé".equals(c.data.getText(id))));
            } finally {
                fr.delete();
            }

            CompletableFuture<InventorySize2d> size = new CompletableFuture<>();
            // The reply goes to size::complete, so get blocks until it arrives, for up to 10
            // seconds.
            c.data.requestData(new DataRequest<>(size::complete, InventorySize2d.class,
                                                 ItemSizeHandler.REQUEST_TYPE, "sword").zipped(true));
            assertEquals(1, size.get(10, TimeUnit.SECONDS).getXSlots());
            // An unknown request type fails at once in the calling thread with
            // IllegalArgumentException.
            assertThrows(IllegalArgumentException.class,
                         () -> c.data.requestData(new DataRequest<>(x -> {}, Object.class, "nosuch")));
        }
    }

    @Test
    public void aTallItemTakesSlotsUpItsHeight() {
        // A stick 1 wide, 4 tall and 1 deep
        InventorySize2d size = InventorySize2d.create(new Vec3d(), new Vec3d(1, 4, 1), 1);
        assertEquals(1, size.getXSlots());
        assertEquals(4, size.getYSlots());
    }
}
