/*
 * Registers a jME3 FieldSerializer for each entity component and network data class the client
 * receives, so instances can be written into and read back from network messages field by field.
 * All work happens in the single static registerSerializers call, which must run before any
 * message carrying one of these types is sent or received. The jME3 Serializer hands out class ids
 * in registration order, so both ends of a connection need the same sequence. Adding, removing or
 * reordering a line here shifts the id of every class registered after it.
 */
package zenratia.es;

import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.FieldSerializer;

import zenratia.es.debug.DebugShape;
import zenratia.net.AssemblyBlueprintData;
import zenratia.net.BlueprintData;
import zenratia.net.ClothingData;
import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Registers field serializers for the components and
 *  data classes that are sent to the client.
 */
public class ClientComponents {

    static Logger log = LoggerFactory.getLogger(ClientComponents.class);
 
    /**
     * Each call binds one class to a new FieldSerializer, which reads and writes that class's
     * fields by reflection. A class not listed here gets no serializer from this method.
     */
    public static void registerSerializers() {
        Serializer.registerClass(MovementInput.class, new FieldSerializer());
        Serializer.registerClass(CreationTime.class, new FieldSerializer());
        Serializer.registerClass(WorldSeed.class, new FieldSerializer());
        Serializer.registerClass(WorldAge.class, new FieldSerializer());
        Serializer.registerClass(Holding.class, new FieldSerializer());
        Serializer.registerClass(ContainedIn.class, new FieldSerializer());
        Serializer.registerClass(ObjectVolume.class, new FieldSerializer());
        Serializer.registerClass(ContainerVolume.class, new FieldSerializer());
        Serializer.registerClass(ObjectFocus.class, new FieldSerializer());
        // Not every registered class is an entity component: hit results from the sim package and
        // blueprint, clothing and assembly data from the net package go through the same
        // field-by-field serialization.
        Serializer.registerClass(BlockHit.class, new FieldSerializer());
        Serializer.registerClass(ObjectHit.class, new FieldSerializer());
        Serializer.registerClass(ObjectName.class, new FieldSerializer());
        Serializer.registerClass(BlueprintInfo.class, new FieldSerializer());
        Serializer.registerClass(BlueprintData.class, new FieldSerializer());
        Serializer.registerClass(ClothingInfo.class, new FieldSerializer());
        Serializer.registerClass(ClothingData.class, new FieldSerializer());
        Serializer.registerClass(WornBy.class, new FieldSerializer());
        Serializer.registerClass(ClaimArea.class, new FieldSerializer());
        Serializer.registerClass(ClaimMarker.class, new FieldSerializer());
        Serializer.registerClass(ClaimPermissions.class, new FieldSerializer());
        Serializer.registerClass(ClaimType.class, new FieldSerializer());
        Serializer.registerClass(OwnedBy.class, new FieldSerializer());
        Serializer.registerClass(ObjectTypeInfo.class, new FieldSerializer());
        Serializer.registerClass(MapMarker.class, new FieldSerializer());
        Serializer.registerClass(SoundInfo.class, new FieldSerializer());
        Serializer.registerClass(Race.class, new FieldSerializer());
        Serializer.registerClass(HairColor.class, new FieldSerializer());
        Serializer.registerClass(SkinColor.class, new FieldSerializer());
        Serializer.registerClass(SkinVariation.class, new FieldSerializer()); 
        Serializer.registerClass(Morph.class, new FieldSerializer());
        Serializer.registerClass(AssemblyBlueprintInfo.class, new FieldSerializer());
        Serializer.registerClass(AssemblyBlueprintData.class, new FieldSerializer());
        Serializer.registerClass(StatusText.class, new FieldSerializer());
        Serializer.registerClass(CharacterName.class, new FieldSerializer());
        Serializer.registerClass(DebugText.class, new FieldSerializer());
        Serializer.registerClass(CharacterRelationship.class, new FieldSerializer());
        Serializer.registerClass(DebugShape.class, new FieldSerializer());
        Serializer.registerClass(SubstanceCounter.class, new FieldSerializer());
    }
}
