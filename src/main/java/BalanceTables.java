public final class BalanceTables {
    /**
     * Must stay declared above foodDrainRates and dirtRates, which read it by simple name. Static
     * fields initialize in textual order, and moving it below would be a forward reference that
     * does not compile. Shape is 6 x 7 x 6.
     */
    public static final int[][][] statRates = new int[][][] {
            {
                {-2, -3, -1, 30, -2, -1},
                {200, -20, 1, 30, 4, -1},
                {-2, 500, 0, -2, -1, -20},
                {-4, -3, 2, -4, -2, -1},
                {-2, -3, 0, -2, -1, -1},
                {-2, -3, -1, 10, -2, -1},
                {-4, -3, 10, -4, -1, -1},
            },
            {
                {-2, -1, -1, 30, -1, -1},
                {150, -10, 1, 40, 4, -1},
                {-2, 600, 0, -2, -1, -9},
                {-4, -1, 2, -4, -1, -1},
                {-2, -1, 0, -2, -1, -1},
                {-2, -1, -1, 10, -2, -1},
                {-4, -1, 10, -4, -1, -1},
            },
            {
                {-3, -1, -1, 25, -1, -1},
                {180, -10, 1, 30, 4, -1},
                {-3, 800, 0, -2, -1, -25},
                {-6, -2, 2, -4, -1, -1},
                {-2, -2, 0, -2, -1, -1},
                {-2, -2, -1, 10, -2, -1},
                {-6, -2, 10, -4, -1, -1},
            },
            {
                {-2, -3, -1, 25, -2, -1},
                {200, -30, 1, 30, 4, -2},
                {-2, 800, 0, -2, -1, -30},
                {-4, -2, 2, -4, -1, -2},
                {-2, -2, 0, -2, -1, -1},
                {-2, -2, -1, 10, -2, -1},
                {-4, -2, 10, -4, -1, -2},
            },
            {
                {-2, -1, -1, 20, -1, -1},
                {250, -10, 1, 20, 4, -1},
                {-2, 800, 0, -2, -1, -15},
                {-1, -2, 2, -5, -1, -1},
                {-2, -1, 0, -2, -1, -1},
                {-2, -1, -1, 10, -2, -1},
                {-2, -2, 10, -4, -1, -1},
            },
            {
                {-2, -1, -5, 30, -2, -1},
                {250, -10, 1, 40, 4, -1},
                {-2, 300, 0, -2, -1, -25},
                {-3, -2, 2, -4, -1, -1},
                {-2, -1, 0, -2, -1, -1},
                {-2, -1, -1, 10, -2, -1},
                {-3, -2, 10, -4, -1, -1},
            },
        };    
    /** Start value of each stat, [kind - 3][stat], in percent: Unit scales 60 to 60000. */
    public static final int[][] startStats = new int[][] {
        {60, 70, 35, 70, 35, 40},
        {60, 60, 35, 60, 45, 50},
        {50, 50, 45, 70, 35, 40},
        {60, 50, 45, 60, 35, 50},
        {70, 70, 35, 50, 45, 50},
        {60, 60, 35, 70, 35, 50},
    };
    /**
     * Percentages of statRates[k][1][0]. This and dirtRates below use integer division, which
     * truncates. For example, foodDrainRates[0] is 60*200/100 = 120 and foodDrainRates[2] is
     * 30*180/100 = 54. dirtRates[0] is 20*500/100 = 100 and dirtRates[3] is 5*800/100 = 40. Editing
     * statRates[k][1][0] or [k][2][1] changes these values too.
     */
    public static final int[] foodDrainRates = new int[] { 
        60 * statRates[0][1][0] / 100, 
        50 * statRates[1][1][0] / 100,
        30 * statRates[2][1][0] / 100, 
        40 * statRates[3][1][0] / 100, 
        60 * statRates[4][1][0] / 100,
        70 * statRates[5][1][0] / 100 
    };
    /** Percentages of statRates[k][2][1] */
    public static final int[] dirtRates = new int[] { 
        20 * statRates[0][2][1] / 100, 
        15 * statRates[1][2][1] / 100,
        10 * statRates[2][2][1] / 100, 
        5 * statRates[3][2][1] / 100, 
        10 * statRates[4][2][1] / 100,
        25 * statRates[5][2][1] / 100 
    };
    /**
     * Six entries, like most of the one-dimensional arrays here and like the first dimension of
     * statRates.
     */
    public static final int[] frameTimes = new int[] { 
        250, 250, 150, 100, 300, 200
    };
    
    public static final int[] moveDurations = new int[] { 2000, 3000, 4000, 1200, 5000, 1600 };
    
    /**
     * Five entries, in descending order.
     */
    public static final int[] distanceStageSizes = new int[] { 45, 40, 30, 20, 15 };
    
    /**
     * Three rows of six, halving from row to row: 4, 2, 1.
     */
    public static final int[][] rewardGrowthTiers = new int[][] { 
        {4, 4, 4, 4, 4, 4},
        {2, 2, 2, 2, 2, 2},
        {1, 1, 1, 1, 1, 1}
    };    
    public static final int[] minAdoptionScores = new int[] { 50, 50, 50, 50, 50, 50 }; 

    public static final int[] adoptionPayments = new int[] { 1000, 800, 500, 600, 900, 1100 };
        
    /**
     * buildPrices and upgradePrices each hold seven entries, unlike the six-entry arrays.
     */
    public static final int[] buildPrices = new int[] { 
        1500, 300, 200, 400, 400, 600, 700 
    };    
    public static final int[] upgradePrices = new int[] { 
        0, 500, 400, 0, 0, 0, 800 
    };    
    public static final int[] animalPrices = new int[] { 500, 400, 200, 300, 600, 700 };

    /**
     * itemPrices and itemBoosts each hold 25 entries.
     */
    public static final int[] itemPrices = new int[] { 
        20, 35, 15, 25, 10, 15, 
        20, 20, 35, 25, 35, 50, 65, 
        20, 30, 45, 15, 25, 20, 35, 30, 45, 25, 40, 60 
    };
    
    public static final int[] itemBoosts = new int[] {
        30000, 40000, 30000, 40000, 50000, 50000, 40000, 40000, 50000,
        40000, 50000, 70000, 80000,
        40000, 60000, 80000,
        50000, 60000, 50000, 60000, 40000,
        50000, 40000, 60000, 80000
    };
    
    /**
     * These four arrays each hold six entries.
     */
    public static final int[] foodPrices = new int[] { 15, 15, 5, 5, 10, 20 };
    public static final int[] cleanPrices = new int[] { 30, 20, 10, 10, 10, 30 };
    public static final int[] washPrices = new int[] { 15, 10, 5, 5, 5, 15 };
    public static final int[] inspectionFines = new int[] { 400, 300, 100, 200, 500, 600 };
}
