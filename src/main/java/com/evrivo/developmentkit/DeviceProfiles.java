/*
 * Holds fixed tables of negative integers and a read-only map that finds each table by an exact
 * string key. Every table is five rows of two values, and across all of them the values run from
 * -8 to -79. The arrays are plain static constants. The static initializer pairs each with its key
 * once, when the class is first initialized, and then publishes the map. Code outside the class
 * reaches a table only through the map: get returns the shared array for a listed key and null for
 * any other string.
 */
package com.evrivo.developmentkit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Package-private, and every member is static, so code in the same package reads profilesByModel
 * directly and never needs an instance.
 */
class DeviceProfiles {
    /**
     * Each row holds a first and a second value. In profileLowerA the first column reads -34, -35,
     * -37, -39, -46 and the second -38, -40, -42, -46, -56, so both grow more negative row by row.
     * The last row is the furthest from zero. The array name carries no link to any key; the
     * pairing is set only in the static initializer.
     */
    private static final int[][] profileLowerA = {{-34,-38},{-35,-40},{-37,-42},{-39,-46},{-46,-56}};
    private static final int[][] profileLowerB = {{-49,-51},{-51,-54},{-52,-56},{-56,-62},{-64,-75}};
    private static final int[][] profileLowerC = {{-31,-35},{-32,-37},{-34,-40},{-37,-44},{-42,-56}};
    /**
     * The first row, -8 and -9, holds the values closest to zero of any table here. The first
     * three rows differ by at most one, then the last row jumps to -20 and -28, so code that walks
     * the rows must not assume even spacing between them.
     */
    private static final int[][] profileLowerD = {{-8,-9},{-8,-9},{-9,-9},{-10,-10},{-20,-28}};
    private static final int[][] profileLowerE = {{-34,-48},{-36,-51},{-38,-53},{-43,-59},{-54,-72}};
    private static final int[][] profileLowerF = {{-44,-45},{-46,-47},{-47,-49},{-50,-52},{-58,-61}};
    private static final int[][] profileLowerG = {{-47,-53},{-49,-56},{-50,-58},{-54,-62},{-62,-73}};
    private static final int[][] profileLowerH = {{-49,-49},{-51,-51},{-53,-54},{-58,-58},{-69,-70}};
    private static final int[][] profileLowerI = {{-43,-55},{-45,-56},{-46,-57},{-49,-59},{-57,-65}};
    private static final int[][] profileLowerJ = {{-44,-56},{-46,-58},{-48,-60},{-53,-64},{-64,-74}};
    private static final int[][] profileLowerK = {{-47,-55},{-50,-58},{-52,-60},{-56,-65},{-63,-78}};
    /**
     * Here the second value is closer to zero than the first in the early rows (-47 against -45).
     * The order flips by the last row (-61 against -63), so neither column can be assumed to hold
     * the larger value.
     */
    private static final int[][] profileLowerL = {{-47,-45},{-49,-47},{-50,-49},{-53,-53},{-61,-63}};
    private static final int[][] profileLowerM = {{-49,-54},{-51,-56},{-53,-57},{-56,-61},{-60,-64}};
    private static final int[][] profileLowerN = {{-42,-58},{-43,-59},{-45,-60},{-48,-62},{-55,-68}};
    private static final int[][] profileLowerO = {{-33,-37},{-34,-39},{-36,-42},{-38,-46},{-45,-58}};
    /**
     * The second column is -67 in all five rows while the first falls from -44 to -56, so a column
     * may be constant across a whole table.
     */
    private static final int[][] profileLowerP = {{-44,-67},{-45,-67},{-47,-67},{-49,-67},{-56,-67}};
    private static final int[][] profileLowerQ = {{-48,-60},{-49,-60},{-51,-60},{-53,-61},{-60,-62}};
    /**
     * The second column repeats -49 in the second and third rows, so consecutive rows can be
     * equal. In the last row the first value (-55) drops below the second (-54), so the columns
     * cross.
     */
    private static final int[][] profileLowerR = {{-35,-48},{-37,-49},{-39,-49},{-44,-51},{-55,-54}};
    private static final int[][] profileLowerS = {{-34,-48},{-36,-50},{-38,-51},{-42,-55},{-51,-63}};
    private static final int[][] profileLowerT = {{-32,-44},{-35,-45},{-37,-47},{-43,-50},{-56,-57}};
    private static final int[][] profileLowerU = {{-38,-59},{-41,-60},{-44,-61},{-50,-63},{-65,-67}};
    private static final int[][] profileLowerV = {{-39,-47},{-41,-48},{-42,-49},{-44,-51},{-51,-56}};
    private static final int[][] profileLowerW = {{-45,-56},{-46,-56},{-48,-57},{-51,-59},{-59,-63}};
    /**
     * In every row of this table the first value is below the second: -59 against -47 at the top,
     * -70 against -67 at the bottom.
     */
    private static final int[][] profileLowerX = {{-59,-47},{-60,-50},{-62,-52},{-64,-56},{-70,-67}};
    private static final int[][] profileLowerY = {{-41,-51},{-43,-53},{-45,-54},{-49,-57},{-60,-65}};
    private static final int[][] profileLowerZ = {{-42,-52},{-43,-53},{-45,-54},{-48,-56},{-55,-62}};

    private static final int[][] profileUpperA = {{-41,-48},{-43,-50},{-45,-52},{-49,-56},{-58,-65}};
    private static final int[][] profileUpperB = {{-44,-56},{-45,-57},{-46,-59},{-48,-61},{-52,-68}};
    /**
     * As with profileLowerX, the first column (-55 down to -60) stays below the second (-43 down
     * to -56) in all five rows. Here, though, the first column changes by only five in total.
     */
    private static final int[][] profileUpperC = {{-55,-43},{-55,-45},{-56,-46},{-57,-49},{-60,-56}};
    private static final int[][] profileUpperD = {{-35,-49},{-36,-49},{-38,-50},{-40,-51},{-46,-53}};
    private static final int[][] profileUpperE = {{-36,-53},{-39,-54},{-42,-55},{-47,-57},{-61,-61}};
    private static final int[][] profileUpperF = {{-43,-54},{-45,-55},{-47,-57},{-50,-59},{-58,-65}};
    private static final int[][] profileUpperG = {{-36,-50},{-38,-52},{-40,-53},{-45,-56},{-56,-64}};
    private static final int[][] profileUpperH = {{-30,-41},{-32,-41},{-33,-42},{-37,-43},{-44,-47}};
    private static final int[][] profileUpperI = {{-29,-48},{-32,-49},{-34,-50},{-39,-51},{-51,-56}};
    private static final int[][] profileUpperJ = {{-40,-53},{-42,-54},{-44,-55},{-49,-58},{-59,-64}};
    private static final int[][] profileUpperK = {{-53,-54},{-54,-57},{-55,-59},{-58,-64},{-65,-77}};
    private static final int[][] profileUpperL = {{-44,-52},{-45,-53},{-47,-55},{-51,-57},{-60,-64}};
    private static final int[][] profileUpperM = {{-42,-51},{-43,-52},{-45,-53},{-47,-54},{-53,-58}};
    private static final int[][] profileUpperN = {{-45,-53},{-47,-54},{-48,-55},{-50,-57},{-56,-61}};
    private static final int[][] profileUpperO = {{-53,-53},{-54,-55},{-56,-57},{-59,-61},{-67,-72}};
    private static final int[][] profileUpperP = {{-53,-62},{-54,-63},{-55,-64},{-58,-66},{-64,-72}};
    private static final int[][] profileUpperQ = {{-45,-51},{-47,-52},{-49,-54},{-53,-56},{-63,-63}};
    /**
     * The first column is nearly flat (-55, -55, -55, -56, -58) while the second falls from -57 to
     * -66.
     */
    private static final int[][] profileUpperR = {{-55,-57},{-55,-58},{-55,-59},{-56,-61},{-58,-66}};
    private static final int[][] profileUpperS = {{-41,-51},{-42,-51},{-43,-51},{-46,-52},{-52,-53}};
    private static final int[][] profileUpperT = {{-35,-50},{-37,-51},{-39,-53},{-43,-55},{-53,-61}};
    private static final int[][] profileUpperU = {{-40,-50},{-42,-52},{-44,-54},{-47,-57},{-56,-67}};
    private static final int[][] profileUpperV = {{-44,-57},{-46,-58},{-48,-59},{-52,-61},{-62,-67}};
    private static final int[][] profileUpperW = {{-52,-58},{-53,-59},{-55,-60},{-57,-63},{-64,-68}};
    private static final int[][] profileUpperX = {{-40,-52},{-42,-53},{-43,-53},{-46,-55},{-52,-58}};
    private static final int[][] profileUpperY = {{-41,-53},{-43,-54},{-44,-55},{-47,-57},{-54,-61}};
    private static final int[][] profileUpperZ = {{-49,-56},{-50,-57},{-52,-58},{-54,-60},{-59,-66}};

    /**
     * This group keeps the same five-by-two shape. The digit suffix only continues the naming
     * sequence and does not change how a table is stored or found.
     */
    private static final int[][] profileLowerA0 = {{-38,-45},{-39,-46},{-40,-46},{-42,-48},{-46,-51}};
    private static final int[][] profileLowerB0 = {{-39,-51},{-40,-52},{-41,-53},{-44,-54},{-50,-58}};
    private static final int[][] profileLowerC0 = {{-41,-50},{-42,-52},{-43,-53},{-45,-55},{-50,-61}};
    private static final int[][] profileLowerD0 = {{-27,-38},{-28,-39},{-30,-41},{-33,-44},{-42,-51}};
    private static final int[][] profileLowerE0 = {{-40,-50},{-42,-51},{-43,-51},{-46,-53},{-54,-56}};
    private static final int[][] profileLowerF0 = {{-44,-47},{-45,-49},{-46,-51},{-48,-55},{-53,-64}};
    private static final int[][] profileLowerG0 = {{-38,-49},{-39,-50},{-40,-51},{-42,-52},{-48,-55}};
    /**
     * Only the last row has its first value below the second (-57 against -51); every earlier row
     * has the first value above the second.
     */
    private static final int[][] profileLowerH0 = {{-32,-43},{-35,-44},{-37,-45},{-43,-47},{-57,-51}};
    private static final int[][] profileLowerI0 = {{-36,-49},{-38,-51},{-40,-53},{-44,-57},{-55,-66}};
    private static final int[][] profileLowerJ0 = {{-35,-47},{-37,-48},{-39,-50},{-42,-53},{-51,-60}};
    private static final int[][] profileLowerK0 = {{-42,-48},{-43,-49},{-44,-51},{-45,-55},{-49,-63}};
    /**
     * profileLowerL0 and profileLowerM0 have identical first four rows and differ only in the last
     * second value, -50 here against -59 there. They are separate arrays, so a change to one does
     * not touch the other.
     */
    private static final int[][] profileLowerL0 = {{-35,-44},{-36,-45},{-38,-47},{-41,-50},{-49,-50}};
    private static final int[][] profileLowerM0 = {{-35,-44},{-36,-45},{-38,-47},{-41,-50},{-49,-59}};
    private static final int[][] profileLowerN0 = {{-30,-46},{-31,-47},{-32,-47},{-34,-49},{-40,-53}};
    private static final int[][] profileLowerO0 = {{-31,-44},{-32,-45},{-34,-46},{-37,-48},{-44,-52}};
    private static final int[][] profileLowerP0 = {{-26,-45},{-30,-47},{-33,-48},{-39,-52},{-55,-60}};
    private static final int[][] profileLowerQ0 = {{-36,-48},{-37,-49},{-38,-50},{-41,-53},{-48,-59}};
    private static final int[][] profileLowerR0 = {{-34,-46},{-37,-47},{-39,-49},{-45,-51},{-58,-58}};
    private static final int[][] profileLowerS0 = {{-30,-41},{-33,-42},{-35,-43},{-39,-44},{-51,-49}};
    private static final int[][] profileLowerT0 = {{-32,-40},{-34,-41},{-36,-43},{-40,-46},{-50,-54}};
    private static final int[][] profileLowerU0 = {{-34,-49},{-37,-50},{-39,-51},{-44,-52},{-57,-57}};
    private static final int[][] profileLowerV0 = {{-39,-42},{-41,-44},{-43,-46},{-47,-49},{-58,-58}};
    private static final int[][] profileLowerW0 = {{-31,-41},{-34,-43},{-37,-44},{-44,-47},{-61,-55}};
    private static final int[][] profileLowerX0 = {{-46,-50},{-47,-51},{-48,-53},{-50,-56},{-54,-63}};
    private static final int[][] profileLowerY0 = {{-41,-56},{-43,-57},{-45,-57},{-49,-59},{-59,-62}};
    private static final int[][] profileLowerZ0 = {{-30,-54},{-32,-55},{-33,-56},{-36,-58},{-44,-62}};

    private static final int[][] profileUpperA0 = {{-40,-49},{-42,-51},{-44,-52},{-48,-55},{-57,-63}};
    private static final int[][] profileUpperB0 = {{-33,-55},{-34,-57},{-36,-58},{-39,-62},{-46,-70}};
    private static final int[][] profileUpperC0 = {{-48,-51},{-49,-54},{-51,-56},{-53,-61},{-60,-74}};
    /**
     * The first column falls from -52 to -77, much faster than the second (-56 to -66). The two
     * meet in the third row at -58 and -58, and after that the first is the lower one.
     */
    private static final int[][] profileUpperD0 = {{-52,-56},{-55,-57},{-58,-58},{-63,-60},{-77,-66}};
    private static final int[][] profileUpperE0 = {{-34,-37},{-36,-38},{-38,-40},{-41,-43},{-50,-50}};
    private static final int[][] profileUpperF0 = {{-32,-36},{-34,-38},{-36,-40},{-40,-45},{-50,-56}};
    private static final int[][] profileUpperG0 = {{-34,-42},{-36,-44},{-39,-46},{-44,-50},{-56,-60}};
    private static final int[][] profileUpperH0 = {{-29,-40},{-30,-42},{-32,-44},{-34,-47},{-41,-56}};
    private static final int[][] profileUpperI0 = {{-34,-41},{-36,-42},{-38,-44},{-41,-46},{-50,-53}};
    private static final int[][] profileUpperJ0 = {{-38,-43},{-39,-44},{-40,-46},{-43,-49},{-49,-56}};
    private static final int[][] profileUpperK0 = {{-38,-40},{-40,-42},{-41,-44},{-45,-49},{-53,-60}};
    private static final int[][] profileUpperL0 = {{-46,-54},{-47,-56},{-49,-57},{-52,-60},{-59,-68}};
    private static final int[][] profileUpperM0 = {{-33,-37},{-34,-39},{-36,-41},{-39,-44},{-46,-53}};
    private static final int[][] profileUpperN0 = {{-38,-41},{-40,-42},{-41,-44},{-44,-47},{-52,-54}};
    private static final int[][] profileUpperO0 = {{-38,-42},{-40,-44},{-42,-46},{-45,-49},{-54,-58}};
    private static final int[][] profileUpperP0 = {{-33,-36},{-35,-38},{-37,-40},{-40,-44},{-49,-54}};
    /**
     * Every value stays between -24 and -42, a narrow band compared with tables whose last row
     * passes -70.
     */
    private static final int[][] profileUpperQ0 = {{-24,-27},{-26,-29},{-27,-30},{-30,-34},{-38,-42}};
    private static final int[][] profileUpperR0 = {{-40,-57},{-42,-58},{-44,-58},{-48,-60},{-58,-63}};
    private static final int[][] profileUpperS0 = {{-32,-42},{-34,-44},{-35,-46},{-38,-50},{-46,-60}};
    private static final int[][] profileUpperT0 = {{-41,-45},{-43,-46},{-45,-48},{-49,-51},{-58,-58}};
    private static final int[][] profileUpperU0 = {{-28,-37},{-30,-38},{-32,-40},{-37,-43},{-48,-50}};
    private static final int[][] profileUpperV0 = {{-38,-40},{-40,-42},{-43,-44},{-48,-48},{-60,-59}};
    private static final int[][] profileUpperW0 = {{-51,-49},{-52,-51},{-53,-53},{-55,-57},{-61,-67}};
    private static final int[][] profileUpperX0 = {{-36,-40},{-38,-42},{-40,-44},{-45,-48},{-56,-58}};
    private static final int[][] profileUpperY0 = {{-32,-39},{-33,-40},{-35,-42},{-38,-45},{-45,-52}};
    private static final int[][] profileUpperZ0 = {{-41,-42},{-42,-43},{-43,-44},{-44,-46},{-48,-52}};

    private static final int[][] profileLowerA1 =  {{-40,-43},{-41,-45},{-43,-47},{-46,-51},{-53,-60}};
    private static final int[][] profileLowerB1 = {{-34,-44},{-36,-45},{-37,-47},{-40,-50},{-48,-57}};
    private static final int[][] profileLowerC1 = {{-29,-38},{-31,-39},{-33,-40},{-37,-43},{-47,-49}};
    private static final int[][] profileLowerD1 = {{-34,-40},{-37,-42},{-40,-44},{-46,-47},{-61,-56}};
    private static final int[][] profileLowerE1 = {{-35,-41},{-37,-43},{-39,-44},{-42,-47},{-51,-55}};
    private static final int[][] profileLowerF1 = {{-51,-53},{-52,-54},{-53,-56},{-55,-58},{-61,-65}};
    private static final int[][] profileLowerG1 = {{-35,-35},{-36,-37},{-38,-39},{-41,-43},{-48,-54}};
    private static final int[][] profileLowerH1 = {{-47,-59},{-49,-60},{-50,-61},{-54,-64},{-62,-70}};
    private static final int[][] profileLowerI1 = {{-34,-40},{-36,-42},{-38,-43},{-42,-47},{-52,-55}};
    private static final int[][] profileLowerJ1 = {{-34,-37},{-36,-39},{-38,-41},{-42,-44},{-51,-53}};
    private static final int[][] profileLowerK1 = {{-44,-54},{-45,-55},{-46,-56},{-48,-57},{-53,-61}};
    private static final int[][] profileLowerL1 = {{-40,-50},{-42,-52},{-45,-54},{-49,-59},{-61,-70}};
    private static final int[][] profileLowerM1 = {{-34,-36},{-36,-38},{-38,-40},{-42,-45},{-51,-56}};
    private static final int[][] profileLowerN1 = {{-37,-42},{-39,-44},{-41,-46},{-45,-51},{-54,-62}};
    private static final int[][] profileLowerO1 = {{-40,-43},{-42,-45},{-45,-47},{-50,-51},{-62,-62}};
    private static final int[][] profileLowerP1 = {{-27,-32},{-29,-34},{-31,-36},{-35,-40},{-45,-50}};
    private static final int[][] profileLowerQ1 = {{-36,-43},{-38,-45},{-41,-46},{-45,-49},{-57,-57}};
    private static final int[][] profileLowerR1 = {{-36,-43},{-38,-45},{-39,-46},{-43,-50},{-51,-58}};
    private static final int[][] profileLowerS1 = {{-38,-39},{-40,-41},{-42,-43},{-45,-48},{-54,-59}};
    private static final int[][] profileLowerT1 = {{-40,-45},{-41,-46},{-43,-47},{-46,-50},{-53,-56}};
    private static final int[][] profileLowerU1 = {{-46,-57},{-47,-57},{-48,-58},{-50,-59},{-55,-61}};
    private static final int[][] profileLowerV1 = {{-52,-56},{-53,-58},{-55,-59},{-57,-62},{-64,-70}};
    private static final int[][] profileLowerW1 = {{-34,-39},{-36,-41},{-38,-43},{-41,-47},{-50,-57}};
    private static final int[][] profileLowerX1 = {{-34,-36},{-35,-38},{-36,-39},{-39,-43},{-45,-51}};
    private static final int[][] profileLowerY1 = {{-39,-51},{-40,-52},{-41,-53},{-44,-54},{-50,-58}};
    private static final int[][] profileLowerZ1 = {{-35,-38},{-36,-40},{-37,-41},{-39,-45},{-44,-53}};

    /**
     * The first value, -25, is the closest to zero among the first rows of this group. Its last
     * row still reaches -39 and -53.
     */
    private static final int[][] profileUpperA1 = {{-25,-36},{-27,-38},{-28,-40},{-31,-44},{-39,-53}};
    private static final int[][] profileUpperB1 = {{-37,-39},{-39,-41},{-41,-43},{-45,-47},{-56,-58}};
    private static final int[][] profileUpperC1 = {{-45,-50},{-47,-52},{-48,-54},{-52,-57},{-60,-66}};
    private static final int[][] profileUpperD1 = {{-45,-54},{-47,-54},{-48,-55},{-51,-55},{-59,-57}};
    private static final int[][] profileUpperE1 = {{-38,-41},{-40,-43},{-42,-45},{-46,-49},{-55,-58}};
    private static final int[][] profileUpperF1 = {{-40,-41},{-41,-43},{-42,-44},{-44,-47},{-49,-55}};
    /**
     * The last row, -72 and -79, holds the most negative value of any table here, so -79 is the
     * lower end of the overall range.
     */
    private static final int[][] profileUpperG1 = {{-53,-58},{-55,-60},{-57,-63},{-61,-67},{-72,-79}};
    private static final int[][] profileUpperH1 = {{-35,-41},{-37,-43},{-38,-44},{-42,-48},{-50,-56}};
    private static final int[][] profileUpperI1 = {{-50,-48},{-52,-50},{-53,-52},{-56,-56},{-64,-65}};
    private static final int[][] profileUpperJ1 = {{-49,-51},{-51,-52},{-52,-54},{-55,-56},{-63,-63}};
    private static final int[][] profileUpperK1 = {{-35,-41},{-37,-43},{-38,-44},{-42,-48},{-50,-56}};
    private static final int[][] profileUpperL1 = {{-38,-41},{-40,-43},{-42,-44},{-46,-48},{-56,-56}};
    /**
     * The gaps between first-column rows widen: -43, -46, -50, -57, -74 step by 3, 4, 7 and then
     * 17. The last row therefore sits far below the rest.
     */
    private static final int[][] profileUpperM1 = {{-43,-57},{-46,-59},{-50,-60},{-57,-64},{-74,-72}};
    private static final int[][] profileUpperN1 = {{-54,-56},{-55,-58},{-56,-61},{-58,-66},{-64,-78}};
    private static final int[][] profileUpperO1 = {{-34,-35},{-35,-36},{-36,-38},{-38,-41},{-44,-48}};
    private static final int[][] profileUpperP1 = {{-41,-46},{-43,-48},{-45,-50},{-49,-55},{-60,-66}};
    private static final int[][] profileUpperQ1 = {{-37,-39},{-38,-41},{-40,-42},{-42,-45},{-49,-53}};
    private static final int[][] profileUpperR1 = {{-34,-37},{-36,-39},{-38,-41},{-41,-44},{-50,-53}};
    private static final int[][] profileUpperS1 = {{-38,-40},{-39,-42},{-41,-43},{-43,-46},{-50,-54}};
    private static final int[][] profileUpperT1 = {{-36,-41},{-38,-43},{-40,-44},{-44,-48},{-53,-56}};
    private static final int[][] profileUpperU1 = {{-38,-46},{-40,-48},{-42,-50},{-46,-53},{-57,-62}};
    private static final int[][] profileUpperV1 = {{-33,-37},{-35,-39},{-36,-40},{-40,-44},{-48,-52}};
    private static final int[][] profileUpperW1 = {{-38,-45},{-39,-46},{-41,-48},{-44,-51},{-51,-58}};
    private static final int[][] profileUpperX1 = {{-38,-39},{-40,-41},{-42,-43},{-45,-47},{-54,-56}};
    private static final int[][] profileUpperY1 = {{-36,-40},{-38,-42},{-40,-43},{-43,-47},{-52,-55}};
    private static final int[][] profileUpperZ1 = {{-37,-43},{-39,-44},{-41,-46},{-45,-48},{-56,-55}};

    private static final int[][] profileLowerA2 = {{-31,-32},{-33,-34},{-34,-36},{-37,-40},{-45,-49}};
    private static final int[][] profileLowerB2 = {{-28,-34},{-30,-36},{-32,-38},{-36,-42},{-47,-51}};
    private static final int[][] profileLowerC2 = {{-47,-46},{-48,-48},{-50,-50},{-52,-53},{-59,-62}};
    private static final int[][] profileLowerD2 = {{-44,-41},{-45,-42},{-45,-44},{-47,-47},{-50,-54}};
    private static final int[][] profileLowerE2 = {{-31,-35},{-33,-37},{-34,-39},{-38,-42},{-46,-51}};
    private static final int[][] profileLowerF2 = {{-41,-44},{-43,-46},{-45,-48},{-49,-52},{-58,-62}};
    private static final int[][] profileLowerG2 = {{-37,-45},{-40,-48},{-42,-50},{-48,-56},{-61,-69}};
    private static final int[][] profileLowerH2 = {{-48,-50},{-50,-51},{-51,-53},{-54,-56},{-62,-63}};
    private static final int[][] profileLowerI2 = {{-41,-49},{-43,-50},{-45,-52},{-50,-55},{-61,-62}};
    private static final int[][] profileLowerJ2 = {{-24,-29},{-26,-31},{-28,-33},{-32,-37},{-43,-47}};
    private static final int[][] profileLowerK2 = {{-29,-35},{-31,-37},{-33,-39},{-38,-42},{-49,-51}};
    private static final int[][] profileLowerL2 = {{-33,-44},{-36,-46},{-39,-48},{-44,-52},{-58,-62}};
    private static final int[][] profileLowerM2 = {{-55,-41},{-56,-43},{-57,-44},{-59,-47},{-65,-55}};
    /**
     * The first column barely moves (-38, -39, -39, -40, -43) while the second falls from -42 to
     * -62, so the two columns can change at very different rates.
     */
    private static final int[][] profileLowerN2 = {{-38,-42},{-39,-44},{-39,-46},{-40,-51},{-43,-62}};
    private static final int[][] profileLowerO2 = {{-32,-40},{-34,-41},{-36,-42},{-39,-44},{-48,-50}};

    // Read-only lookup of the per-device tables, keyed by device model name.
    static final Map<String, int[][]> profilesByModel;

    static {
        // Entries go into a local HashMap first, and the final field is assigned only after every
        // put has run. The field therefore only ever refers to the fully built map.
        Map<String, int[][]> map = new HashMap<>();
        // Keys are compared with String.equals, so case, spaces, underscores, slashes and
        // parentheses must match exactly. If a key were put twice, the later table would replace
        // the earlier one rather than sit beside it.
        map.put("SM-A320FL", profileLowerA);
        map.put("SM-A500F", profileLowerB);
        map.put("SM-A520F", profileLowerC);
        map.put("SM-J320F", profileLowerD);
        map.put("SM-J530F", profileLowerE);
        map.put("GT-I9505", profileLowerF);
        map.put("SM-G920F", profileLowerG);
        map.put("SM-G930F", profileLowerH);
        map.put("SM-G935F", profileLowerI);
        map.put("SM-G950F", profileLowerJ);
        map.put("NEXUS 6", profileLowerK);
        map.put("EVA-L09", profileLowerL);
        map.put("GOOGLE1", profileLowerM);
        map.put("LG-H830", profileLowerN);
        map.put("ALE-L21", profileLowerO);
        map.put("TA-1033", profileLowerP);
        map.put("GOOGLE4", profileLowerQ);
        map.put("CLT-L09", profileLowerR);
        map.put("POT-LX1", profileLowerS);
        map.put("MRD-LX1N", profileLowerT);
        map.put("ANE-LX1", profileLowerU);
        map.put("COL-L29", profileLowerV);
        map.put("ASUS_X015D", profileLowerW);
        map.put("H8266", profileLowerX);
        map.put("SM-G965F", profileLowerY);
        map.put("REDMINOTE5", profileLowerZ);

        // HashMap keeps no insertion order, so the order and grouping of these puts affects
        // neither lookups nor the order in which the map's entries are iterated.
        map.put("F3111", profileUpperA);
        map.put("F6321", profileUpperB);
        map.put("BLK-L09", profileUpperC);
        map.put("SM-A530F", profileUpperD);
        map.put("EML-L09", profileUpperE);
        map.put("SM-N960F", profileUpperF);
        map.put("BND-L21", profileUpperG);

        // Only the put calls decide which key gets which table. Moving a put or renaming an array
        // changes nothing, but pointing a key at another array changes the data every caller sees
        // for that key.
        map.put("FIG-LX1", profileUpperH);
        map.put("BLA-L29", profileUpperI);
        map.put("TA-1012", profileUpperJ);
        map.put("SM-N950F", profileUpperK);
        map.put("LG-H930", profileUpperL);
        map.put("DLI-L22", profileUpperM);
        map.put("NEM-L21", profileUpperN);
        map.put("F3311", profileUpperO);
        map.put("HTC U11", profileUpperP);
        map.put("ONEPLUS A5", profileUpperQ);
        map.put("LG-H870DS", profileUpperR);
        map.put("VTR-L09", profileUpperS);
        map.put("MOTO G 5", profileUpperT);
        map.put("LG-M250", profileUpperU);
        map.put("WIM LITE", profileUpperV);
        map.put("GOOGLE5", profileUpperW);
        map.put("LLD-AL10", profileUpperX);
        map.put("ONEPLUS A3003", profileUpperY);
        map.put("GOOGLE2", profileUpperZ);

        // Keys may contain inner spaces and parentheses. A lookup string that differs by a single
        // space or bracket misses, and get returns null.
        map.put("XT1650", profileLowerA0);
        map.put("ASUS_Z012DA", profileLowerB0);
        map.put("GOOGLE3", profileLowerC0);
        map.put("NEXUS 5X", profileLowerD0);
        map.put("PCT-L29", profileLowerE0);
        map.put("SM-G973F", profileLowerF0);
        map.put("NOKIA 8.1", profileLowerG0);

        map.put("I4113", profileLowerH0);
        map.put("POCOPHONE F1", profileLowerI0);
        map.put("MI A2", profileLowerJ0);
        map.put("G8341", profileLowerK0);
        // This key is a prefix of the next one, yet the two are separate entries pointing at
        // different tables (profileLowerL0 and profileLowerM0). Exact matching means the longer
        // string never falls back to the shorter key's table.
        map.put("MOTO G(7)", profileLowerL0);
        map.put("MOTO G(7) PLUS", profileLowerM0);
        map.put("SM-A202F", profileLowerN0);
        map.put("SM-A405FN", profileLowerO0);
        map.put("VOG-L29", profileLowerP0);
        map.put("XIAOMI REDMI NOTE 7", profileLowerQ0);
        map.put("MI NOTE 10", profileLowerR0);
        map.put("MOTOROLA EDGE", profileLowerS0);
        map.put("MOTO G PRO", profileLowerT0);
        map.put("MOTO G(9) PLAY", profileLowerU0);
        // This key and the same text followed by a slash suffix are distinct entries, with this
        // one mapping to profileLowerV0 and the suffixed one to profileUpperJ0. Lookup does not
        // strip anything after the slash.
        map.put("SM-G988B", profileLowerV0);
        map.put("SM-A705FN", profileLowerW0);
        map.put("SM-N975F", profileLowerX0);
        map.put("GOOGLE6", profileLowerY0);
        map.put("2109119DG", profileLowerZ0);

        // As with the pair above, the plain key here maps to profileUpperA0 while its
        // slash-suffixed form maps to profileUpperT0, so the two strings yield different tables.
        map.put("SM-G991B", profileUpperA0);
        map.put("GOOGLE7", profileUpperB0);
        map.put("J8210", profileUpperC0);
        map.put("IN2015", profileUpperD0);
        map.put("SM-G980F/DS", profileUpperE0);
        map.put("SM-A515F", profileUpperF0);
        map.put("CPH2067", profileUpperG0);

        map.put("M2003J6B2G", profileUpperH0);
        map.put("M2003J15SG", profileUpperI0);
        map.put("SM-G988B/DS", profileUpperJ0);
        // This key extends an earlier key by one trailing letter. That earlier key maps to
        // profileLowerS and this one to profileUpperK0, so the extra letter selects different
        // data.
        map.put("POT-LX1A", profileUpperK0);
        map.put("SM-N770F/DS", profileUpperL0);
        map.put("SM-N981B/DS", profileUpperM0);
        map.put("SM-G986B/DS", profileUpperN0);
        map.put("SM-A217F/DSN", profileUpperO0);
        map.put("SM-A415F/DSN", profileUpperP0);
        map.put("M2001J2G", profileUpperQ0);
        map.put("G025I", profileUpperR0);
        map.put("AC2003", profileUpperS0);
        map.put("SM-G991B/DS", profileUpperT0);
        map.put("M2007J3SY", profileUpperU0);
        map.put("JSN-L21", profileUpperV0);
        map.put("SM-A125F/DSN", profileUpperW0);
        map.put("MAR-LX1B", profileUpperX0);
        map.put("SM-N986B/DS", profileUpperY0);
        map.put("M2007J17G", profileUpperZ0);

        // Many keys from here on end in a slash and a short suffix. That suffix is part of the key
        // and must be present in the lookup string for a match.
        map.put("SM-A315G/DS", profileLowerA1);
        map.put("KB2003", profileLowerB1);
        map.put("M2011K2G", profileLowerC1);
        map.put("CPH2145", profileLowerD1);
        map.put("SM-A526B/DS", profileLowerE1);
        map.put("SM-A426B/DS", profileLowerF1);
        map.put("SM-A326B/DS", profileLowerG1);

        map.put("SM-G998B/DS", profileLowerH1);
        map.put("CPH2207", profileLowerI1);
        map.put("CPH2009", profileLowerJ1);
        map.put("M2101K9AG", profileLowerK1);
        map.put("M2101K6G", profileLowerL1);
        map.put("CPH2135", profileLowerM1);
        map.put("RMX2001", profileLowerN1);
        map.put("RMX2202", profileLowerO1);
        map.put("DN2103", profileLowerP1);
        map.put("V2023", profileLowerQ1);
        map.put("XQ-BT52", profileLowerR1);
        map.put("RMX3241", profileLowerS1);
        map.put("SM-A528/BS", profileLowerT1);
        map.put("SM-G996B/DS", profileLowerU1);
        map.put("M2010J19SY", profileLowerV1);
        map.put("CPH2173", profileLowerW1);
        map.put("2107113SG", profileLowerX1);
        map.put("21081111RG", profileLowerY1);
        map.put("SM-F711B", profileLowerZ1);

        map.put("SM-F916B", profileUpperA1);
        map.put("21061119DG", profileUpperB1);
        map.put("GB7N6", profileUpperC1);
        map.put("M2012K11G", profileUpperD1);
        map.put("CPH2211", profileUpperE1);
        map.put("GTT9Q", profileUpperF1);
        map.put("LE2113", profileUpperG1);

        map.put("M2101K7BNY", profileUpperH1);
        map.put("GLUOG", profileUpperI1);
        map.put("LE2123", profileUpperJ1);
        map.put("SM-A725F/DS", profileUpperK1);
        map.put("CPH2197", profileUpperL1);
        map.put("V2046", profileUpperM1);
        map.put("SM-M127F/DSN", profileUpperN1);
        map.put("SM-S901B/DS", profileUpperO1);
        map.put("SM-S908B/DS", profileUpperP1);
        map.put("SM-F926B/DS", profileUpperQ1);
        map.put("SM-G990B/DS", profileUpperR1);
        map.put("2201123G", profileUpperS1);
        map.put("M2102J20SG", profileUpperT1);
        map.put("2201117TY", profileUpperU1);
        map.put("SM-A226B/DSN", profileUpperV1);
        map.put("SM-S906B/DS", profileUpperW1);
        map.put("2201122G", profileUpperX1);
        map.put("SM-A536B/DS", profileUpperY1);
        map.put("CPH2307", profileUpperZ1);
        // The last group fills only the A2 to O2 names, and each is paired with exactly one key
        // below.
        map.put("CPH2371", profileLowerA2);
        map.put("NTH-NX9", profileLowerB2);
        map.put("SM-A336B/DSN", profileLowerC2);
        map.put("SM-A135F/DSN", profileLowerD2);
        map.put("CPH2251", profileLowerE2);
        map.put("2201116TG", profileLowerF2);
        map.put("ANY-NX1", profileLowerG2);
        map.put("2201117SY", profileLowerH2);
        map.put("CMA-LX1", profileLowerI2);
        map.put("CPH2091", profileLowerJ2);
        map.put("LGE-NX9", profileLowerK2);
        map.put("CPH2399", profileLowerL2);
        map.put("NE2213", profileLowerM2);
        // These two keys mix upper and lower case, unlike the all upper-case keys above them.
        // Because matching is case-sensitive, an upper-cased lookup string would not find them.
        map.put("Core-X4", profileLowerN2);
        map.put("Action-X5", profileLowerO2);
        // The unmodifiable view makes put, remove and clear throw UnsupportedOperationException.
        // The values, however, are the same int[][] arrays declared above, so writing into a
        // returned table changes it for every later lookup, and callers must treat tables as
        // read-only. The local map is not referenced after this line, so the view cannot change
        // underneath its readers.
        profilesByModel = Collections.unmodifiableMap(map);
    }
}
