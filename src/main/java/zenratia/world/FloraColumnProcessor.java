/*
 * Places flora blocks on the top surface of a 32×32 column, using noise and a random roll per
 * position. The constructor looks up block type ids and groups them into PlantType height ladders
 * and Biome selections, indexed by ground block type. For each x,z above the fluid surface, apply
 * checks that the cell at the terrain elevation is empty and the cell below is solid, then looks
 * up that ground's Biome. It mixes growth noise, foliage, wetness and shadow into a chance. A roll
 * seeded by the column id decides whether a plant grows, floraType noise picks the PlantType and
 * the chance picks its height level.
 */
package zenratia.world;

import com.simsilica.fractal.AbstractSampler;
import com.simsilica.fractal.FractalUtils;
import com.simsilica.fractal.PerlinNoise;
import com.simsilica.fractal.Sampler;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileColumnProcessor;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FloraColumnProcessor implements TileColumnProcessor {

    static Logger log = LoggerFactory.getLogger(FloraColumnProcessor.class);

    /**
     * Only the Flora generation bits, got by applying CellGenType.Flora to 0. Each flora block id
     * below is OR'd with them before it is stored in a cell.
     */
    public static final int FLORA_BITS = CellGenType.Flora.apply(0);

    /**
     * Half-width of the input range the samplers give FractalUtils.normalize. floraType doubles it
     * because it sums two samples whose weights add to 2.
     */
    private static final double INV_SQRT2 = 1/Math.sqrt(2);

    /**
     * Added to x and z in both samplers before scaling, so changing either offset moves every
     * placement for a given seed.
     */
    private static final double xOffset = 1000000.0;
    private static final double zOffset = 1000000.0;
    
    private WorldFractal fractal;

    private long seed;

    /**
     * Seeded with seed and seed + 1, so the growth and plant-type patterns come from different
     * noise.
     */
    private Sampler noise1;
    private Sampler noise2;
    private Sampler growth;
    private Sampler floraType;

    private int sandType;
    private int dirtType;
    private int grassType;
    private int dryGrassType;
    private int snowType;
    private int flora1;
    private int flora2;

    private int lowDryGrass;
    private int lowGrass;
    private int tallGrass;
    private int flowers1;
    private int glowFlowers;

    // Index = terrain type, which is really just the 
    // ground block type.
    private Biome[] biomes;

    private PlantType testType;

    /**
     * biomes is sized by BlockTypeIndex.getTypeCount() at construction, so it only has slots for
     * block types known at that moment.
     */
    public FloraColumnProcessor( long seed, WorldFractal fractal ) {
        this.fractal = fractal;
        this.seed = seed;
        this.noise1 = new PerlinNoise(seed);
        this.noise2 = new PerlinNoise(seed + 1);
        // Growth noise is two-dimensional. y is ignored, and x and z are divided by 8 before
        // sampling. The normalised value is clamped to 0..1, so the multipliers in apply start
        // from a bounded base.
        this.growth = new AbstractSampler(0, 1) {
                                            @Override
                                            public double getSample( double x, double y, double z ) {
                                                x += xOffset;
                                                z += zOffset;
                                                double result = noise1.getSample((x / 8), 0, (z / 8));                                            
                                                result = FractalUtils.normalize(result, -INV_SQRT2, INV_SQRT2);                                        
                                                if( result < 0 ) {
                                                    return 0;
                                                } else if( result > 1 ) {
                                                    return 1;
                                                }
                                                return result;
                                            }
                                            public String toString() {
                                                return "PlantGrowth[]";
                                            }            
                                        };
        // Sums a fine layer (x, z / 4, weight 1.5) and a coarse one (x, z / 64, weight 0.5). apply
        // passes y = 0, so the y / 128 term is 0 there. The clamped 0..1 result is what
        // Biome.getType scales.
        this.floraType = new AbstractSampler(0, 1) {
                                            @Override
                                            public double getSample( double x, double y, double z ) {
                                                x += xOffset;
                                                z += zOffset;
                                                double result1 = noise2.getSample((x / 4), (y / 128), (z / 4));  
                                                double result2 = noise2.getSample((x / 64), (y / 128), (z / 64));  
                                                double result = result1 * 1.5 + result2 * 0.5;
                                                result = FractalUtils.normalize(result, -INV_SQRT2 * 2, INV_SQRT2 * 2);                                        
                                                if( result < 0 ) {
                                                    return 0;
                                                } else if( result > 1 ) {
                                                    return 1;
                                                }
                                                return result;
                                            }
                                            public String toString() {
                                                return "PlantGrowth[]";
                                            }            
                                        };
        
        // Plain ground type ids without FLORA_BITS. They index biomes and pick the chance rule,
        // compared against the value MaskUtils.getType returns for the ground cell in apply.
        sandType = BlockTypeIndex.findType(new BlockName("sand", "cube"), 1);
        dirtType = BlockTypeIndex.findType(new BlockName("dirt", "cube"), 1);
        grassType = BlockTypeIndex.findType(new BlockName("grass", "cube"), 1);
        dryGrassType = BlockTypeIndex.findType(new BlockName("dry-grass", "cube"), 1);
        snowType = BlockTypeIndex.findType(new BlockName("snow", "cube"), 1);
        flora1 = BlockTypeIndex.findType(new BlockName("flora", "tall-grass"), 1);
        flora1 |= FLORA_BITS;
        
        flora2 = BlockTypeIndex.findType(new BlockName("flora", "tall-dry-grass"), 1);
        flora2 |= FLORA_BITS;
        
        lowDryGrass = BlockTypeIndex.findType(new BlockName("flora", "low-dry-grass"), 1);
        lowDryGrass |= FLORA_BITS;
        
        lowGrass = BlockTypeIndex.findType(new BlockName("flora", "low-grass"), 1);
        lowGrass |= FLORA_BITS;
        
        tallGrass = BlockTypeIndex.findType(new BlockName("flora", "tall-grass"), 1);
        tallGrass |= FLORA_BITS;
        
        flowers1 = BlockTypeIndex.findType(new BlockName("flora", "flowers-1"), 1);
        flowers1 |= FLORA_BITS;
        
        glowFlowers = BlockTypeIndex.findType(new BlockName("flora", "glow-flowers-1"), 1);
        glowFlowers |= FLORA_BITS;
 
        // Chance indexes each PlantType's levels, low values picking the first entry. Grass
        // repeats tall-grass, so any chance from 0.5 up gives tall-grass: 4 × 0.5 = 2.
        PlantType grass = new PlantType( BlockTypeIndex.findType(new BlockName("flora", "low-grass"), 1) | FLORA_BITS,
                                         BlockTypeIndex.findType(new BlockName("flora", "medium-grass"), 1) | FLORA_BITS,
                                         BlockTypeIndex.findType(new BlockName("flora", "tall-grass"), 1) | FLORA_BITS,
                                         BlockTypeIndex.findType(new BlockName("flora", "tall-grass"), 1) | FLORA_BITS );
 
        // With three levels, chance below 1/3 gives low-grass, 1/3 up to 2/3 gives low-brush, and
        // from 2/3 up gives the third block.
        PlantType brush = new PlantType( BlockTypeIndex.findType(new BlockName("flora", "low-grass"), 1) | FLORA_BITS,
                                         BlockTypeIndex.findType(new BlockName("flora", "low-brush"), 1) | FLORA_BITS,
                                         BlockTypeIndex.findType(new BlockName("flora", "tall-brush"), 1) | FLORA_BITS );
         
        PlantType flower1 = new PlantType(BlockTypeIndex.findType(new BlockName("flora", "low-grass"), 1) | FLORA_BITS,
                                          BlockTypeIndex.findType(new BlockName("flora", "low-brush"), 1) | FLORA_BITS,
                                          BlockTypeIndex.findType(new BlockName("flora", "flowers-1"), 1) | FLORA_BITS );

        PlantType flower2 = new PlantType(BlockTypeIndex.findType(new BlockName("flora", "low-grass"), 1) | FLORA_BITS,
                                          BlockTypeIndex.findType(new BlockName("flora", "low-brush"), 1) | FLORA_BITS,
                                          BlockTypeIndex.findType(new BlockName("flora", "flowers-2"), 1) | FLORA_BITS );

        PlantType flower3 = new PlantType(BlockTypeIndex.findType(new BlockName("flora", "low-grass"), 1) | FLORA_BITS,
                                          BlockTypeIndex.findType(new BlockName("flora", "low-brush"), 1) | FLORA_BITS,
                                          BlockTypeIndex.findType(new BlockName("flora", "flowers-3"), 1) | FLORA_BITS );

        PlantType flower4 = new PlantType(BlockTypeIndex.findType(new BlockName("flora", "low-grass"), 1) | FLORA_BITS,
                                          BlockTypeIndex.findType(new BlockName("flora", "low-brush"), 1) | FLORA_BITS,
                                          BlockTypeIndex.findType(new BlockName("flora", "wild-flowers"), 1) | FLORA_BITS );

        PlantType dryGrass = new PlantType( BlockTypeIndex.findType(new BlockName("flora", "low-dry-grass"), 1) | FLORA_BITS,
                                            BlockTypeIndex.findType(new BlockName("flora", "medium-dry-grass"), 1) | FLORA_BITS,
                                            BlockTypeIndex.findType(new BlockName("flora", "tall-dry-grass"), 1) | FLORA_BITS,
                                            BlockTypeIndex.findType(new BlockName("flora", "tall-dry-grass"), 1) | FLORA_BITS );
 
 
        PlantType dryBrush = new PlantType(BlockTypeIndex.findType(new BlockName("flora", "low-dry-grass"), 1) | FLORA_BITS,
                                           BlockTypeIndex.findType(new BlockName("flora", "low-dry-brush"), 1) | FLORA_BITS,
                                           BlockTypeIndex.findType(new BlockName("flora", "tall-dry-brush"), 1) | FLORA_BITS );
        
                
        PlantType dryFlower1 = new PlantType(BlockTypeIndex.findType(new BlockName("flora", "low-dry-grass"), 1) | FLORA_BITS,
                                             BlockTypeIndex.findType(new BlockName("flora", "low-dry-brush"), 1) | FLORA_BITS,
                                             BlockTypeIndex.findType(new BlockName("flora", "dry-flowers-1"), 1) | FLORA_BITS );

        PlantType dryFlower2 = new PlantType(BlockTypeIndex.findType(new BlockName("flora", "low-dry-grass"), 1) | FLORA_BITS,
                                             BlockTypeIndex.findType(new BlockName("flora", "low-dry-brush"), 1) | FLORA_BITS,
                                             BlockTypeIndex.findType(new BlockName("flora", "dry-flowers-2"), 1) | FLORA_BITS );



        PlantType dryFlower3 = new PlantType(BlockTypeIndex.findType(new BlockName("flora", "low-dry-grass"), 1) | FLORA_BITS,
                                           BlockTypeIndex.findType(new BlockName("flora", "low-dry-brush"), 1) | FLORA_BITS,
                                           BlockTypeIndex.findType(new BlockName("flora", "dry-flowers-3"), 1) | FLORA_BITS );

        PlantType dryFlower4 = new PlantType(BlockTypeIndex.findType(new BlockName("flora", "low-dry-grass"), 1) | FLORA_BITS,
                                             BlockTypeIndex.findType(new BlockName("flora", "low-dry-brush"), 1) | FLORA_BITS,
                                             BlockTypeIndex.findType(new BlockName("flora", "dry-wild-flowers"), 1) | FLORA_BITS );

        // With a single level, PlantType.getType clamps every chance to index 0, so chance doesn't
        // change the block.
        PlantType desertGrass = new PlantType( BlockTypeIndex.findType(new BlockName("flora", "tall-dry-grass"), 1) | FLORA_BITS );
        PlantType desertBrush = new PlantType( BlockTypeIndex.findType(new BlockName("flora", "tall-dry-grass"), 1) | FLORA_BITS,
                                               BlockTypeIndex.findType(new BlockName("flora", "tall-dry-grass"), 1) | FLORA_BITS,
                                               BlockTypeIndex.findType(new BlockName("flora", "tall-dry-brush"), 1) | FLORA_BITS );

        // Only sand, dry-grass and grass get a Biome below; apply skips any ground whose slot is
        // null.
        biomes = new Biome[ BlockTypeIndex.getTypeCount() ];

        // Four entries, so a selector from 0.75 up picks desertBrush: 0.8 × 4 = 3.2, truncated to
        // index 3.
        biomes[sandType]       = new Biome( desertGrass, desertGrass, desertGrass, desertBrush );
        // Eight entries. A selector of 0.3 gives (int) 2.4 = 2, which is dryBrush, and 0.55 gives
        // (int) 4.4 = 4, which is dryFlower4.
        biomes[dryGrassType]    = new Biome( dryGrass, dryGrass, dryBrush, dryBrush, dryFlower4, dryFlower1, dryFlower2, dryFlower3 );
        // Six entries. A selector below 1/6 gives grass, then below 1/3 gives brush, and higher
        // values spread over the four flower types.
        biomes[grassType]    = new Biome( grass, brush, flower4, flower1, flower2, flower3 );
    }

    /**
     * Visits each x,z of the column once, writes only the surface cell, and returns true on every
     * path.
     */
    @Override
    public boolean apply( ColumnData colData, Tile tile ) {
     
        ColumnId columnId = colData.getColumnId();
  
        // Seeds our randomizer so that the same random numbers come up each
        // time for the same column id. 
        Random rand = new Random(columnId.getId());
        
        // world is the column origin used for noise sampling. local is its offset inside the tile,
        // used to look up the terrain and fluid images.
        Vec3i world = columnId.getWorld(null);
        Vec3i local = columnId.getTileLocal(null);
        
        // terrain supplies elevation, terrain type and light; fluidLevels supplies the fluid
        // surface elevation.
        TerrainImage terrain = tile.get(TerrainImageType.Terrain, TerrainImage.class);
        TerrainImage fluidLevels = tile.get(TerrainImageType.Fluid, TerrainImage.class);

        // Serves as both the column's x/z width and the leaf height in y % size.
        int size = 32;
        
        int xp, zp;
        
        for( int i = 0; i < size; i++ ) {
            for( int k = 0; k < size; k++ ) {
                // xp and zp address the tile-wide images, while i and k stay 0..31 for cell access
                // inside the leaf.
                xp = local.x + i;
                zp = local.z + k;
                int elevation = terrain.getElevation(xp, zp);
                int fluidLevel = fluidLevels.getElevation(xp, zp);
                // Positions below the fluid surface are skipped; equal heights still count as dry.
                if( elevation >= fluidLevel ) {
                    // The cell at the elevation is the spot a plant could take, and the cell one
                    // below is the ground.
                    int y = elevation;
                    // Row within the 32-high leaf that holds y: y = 70 gives j = 6.
                    int j = y % size;
                    LeafData leaf = colData.getLeafData(y);
                    colData.getFluidData(y); 
                    int v = leaf.getCell(i, j, k);

                    // If the cell is occupied then we can give up
                    // right here.
                    if( v == 0 ) {                    

                        // Get the type of the ground below, which might
                        // be in a leaf below or we might already have
                        // the leaf pinned down.
                        int yGround = y - 1;      
                        // When j is 0 the ground sits in the leaf below: y = 64 gives yGround 63
                        // and jGround 31, read from getLeafData(63).
                        int jGround = yGround % size;
                        LeafData groundLeaf;
                        if( j > 0 ) {
                            groundLeaf = leaf;
                        } else {
                            groundLeaf = colData.getLeafData(yGround);
                        }
                        int vGround = groundLeaf.getCell(i, jGround, k);
                    
                        // Make sure we've got solid ground
                        if( vGround != 0 ) {
                            // The ground block type picks the Biome and the chance rule. The
                            // terrain type read next supplies the foliage and wetness levels that
                            // scale the chance.
                            int groundType = MaskUtils.getType(vGround);
                            
                            int type = terrain.getType(xp, zp);
                            
                            TerrainTypes.getBaseType(type);
                            int foliage = TerrainTypes.getFoliageLevel(type);
                            int wet = TerrainTypes.getWetnessLevel(type);
                            TerrainTypes.isFrozen(type);
                            fluidLevels.getType(xp, zp);
                            
                            Biome biome = biomes[groundType];
                            if( biome != null ) {
 
                                // World coordinates keep the noise continuous across columns and
                                // tiles.
                                double x = world.x + i;
                                double z = world.z + k;
                                double chance = growth.getSample(x, y, z);
                                double typePenalty = 0;
                                // A negative light value counts as shadow. Light -6 gives shadow 6
                                // and shadowFactor 0.4, light 0 or above gives 0, and from -15
                                // down the factor stays at 1.
                                int light = terrain.getLight(xp, zp);
                                int shadow = light < 0 ? -light : 0;
                                double shadowFactor = Math.min(1, shadow / 15.0);
                                
                                if( groundType == sandType ) {
                                     
                                    // On bare sand, it is rare that much will grow and the amount
                                    // of plants goes up with moisture.
                                    chance *= wet / 3.0;
                                    // With growth 0.6 and wet 1, chance becomes 0.2 plus
                                    // shadowFactor. With wet 0 the chance is 0 and no shadow is
                                    // added, so a plant grows only on a roll of exactly 0.0.
                                    if( wet > 0 ) {
                                        chance += shadowFactor;
                                    }
                                } else if( groundType == dirtType ) {
                         
                                    // Just the ground
                                    chance = 0;                                    
                                } else if( groundType == dryGrassType ) {
                                    
                                    // Never wet but foliage helps
                                    chance *= foliage / 3.0;
                                    // Shadow is added after scaling, so chance can go above 1.
                                    // PlantType.getType then clamps it to the last level.
                                    chance += shadowFactor;
                                } else if( groundType == grassType ) {

                                    // Grass does better with either moisture or foliage,
                                    // but doesn't need both.
                                    chance *= (foliage + wet) / 3.0;
                                    // Under the grass rule, shadow doesn't raise chance. It is
                                    // subtracted from plantSelector later, pulling the pick toward
                                    // the first Biome entries. With growth 0.6, foliage 1 and wet
                                    // 1, chance is 0.4.
                                    typePenalty = shadowFactor;
                                    // The swap changes only which Biome picks the PlantType;
                                    // chance and typePenalty still come from the grass rule.
                                    if( shadowFactor >= 0.4 && chance <= 0.25 ) {
                                        // Plants favor shady places... brush plants especially
                                        // so at least break it up with dry grass.
                                        biome = biomes[dryGrassType];
                                    }                                         
                                }
                                
                                // One nextDouble per position that reaches this point, in i-then-k
                                // order. Adding or removing a roll earlier changes the outcome of
                                // every later position in the column.
                                double roll = rand.nextDouble();
                                if( roll > chance ) {
                                    // Plants didn't win this time
                                    continue;
                                }
                                
                                // What kind of flora grows there
                                double plantSelector = floraType.getSample(x, 0, z);
                                
                                // Moist and dark areas will tend to favor brush
                                plantSelector -= typePenalty;
                                // The penalty can push plantSelector below 0, and Biome.getType
                                // clamps it to the first entry.
                                PlantType plantType = biome.getType(plantSelector);
                                // The chance, not the roll, picks the height level, so positions
                                // with a higher chance get later levels such as tall grass or
                                // flowers.
                                int result = plantType.getType(chance);
                                // glowFlowers holds the glow-flowers-1 block, placed only on very high
                                // chance in more than half shadow.
                                if( shadowFactor > 0.5 && chance > 0.95 ) {
                                    // Over 1/2 shadow gives a chance for some kind
                                    // of weird glowing plants
                                    result = glowFlowers;
                                }
                                // The flora id, with FLORA_BITS set, replaces the empty surface
                                // cell.
                                leaf.setCell(i, j, k, result);
                            }
                        }
                    }
                }               
            }
        }

        return true;    
    }

    /**
     * Maps a value to one of its levels by multiplying by the level count, truncating and clamping
     * to the ends. With 3 levels, 0.5 gives 1, 1.0 gives 3 clamped to 2, -0.5 gives -1 clamped to
     * 0, and -0.2 truncates to 0.
     */
    private class PlantType {
        int[] levels;
        int count;
        int maxIndex;
    
        public PlantType( int... levels ) {
            this.levels = levels;
            count = levels.length;
            maxIndex = count - 1;
        }

        public int getType( double selector ) {
            int index = (int)(count * selector);
            if( index < 0 ) {
                index = 0;
            } else if( index > maxIndex ) {
                index = maxIndex;
            }
            return levels[index];
        }
    }
    
    /**
     * Uses the same scaling and clamping as PlantType, but over PlantTypes. Repeating an entry
     * widens its share of the selector range.
     */
    private class Biome {
        PlantType[] types;
        int count;
        int maxType;
        
        public Biome( PlantType... types ) {
            this.types = types;
            this.count = types.length;
            this.maxType = types.length - 1;
        }
        
        public PlantType getType( double selector ) {
            int index = (int)(count * selector);
            if( index < 0 ) {
                index = 0;
            } else if( index > maxType ) {
                index = maxType;
            }
            return types[index];
        }
    }
}
