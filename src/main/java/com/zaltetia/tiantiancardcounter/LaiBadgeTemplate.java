/*
 * Holds the reference grids that LaiJokerRecognition compares each candidate orange blob against.
 */
package com.zaltetia.tiantiancardcounter;

final class LaiBadgeTemplate {
    /**
     * Two templates of 24 rows, each read as [mask][row].charAt(column) for columns 0 to 23.
     * classify treats 'o' as a cell expected to be orange, 'w' as a cell expected to be neutral,
     * and any other character as neither. A blob counts as matched if it fits either template.
     */
    static final String[][] MASKS = {
            {"wwww.oooooooooooooooo.ww", "www.oooooooooooooooooo.w",
                    "wwwooooooooo.w.oooooooo.", "wwoooooooooo.w.ooooooooo",
                    "w.ooo.......www......ooo", "woooo.ww..w....www..oooo",
                    ".oooo.w.oo..ooo.w.oooooo", ".ooo..w...w...owww..oooo",
                    "wooo.ww.oow.....o.w.oooo", ".ooo.ww...w...w..ww.oooo",
                    ".ooooww..wwwwwwwwwwwoooo", ".oooo.w..ww.........oooo",
                    ".ooo.ww.............oooo", "ooo.www..wwww.......oooo",
                    "oooo..w..wwww.......ooo.", "ooooo.woo.ww.o......ooo.",
                    ".oooow.o.wwwww.www..oooo", ".oooow..w......wwww.oooo",
                    "w.oo.....o..o...oo.woooo", "wwoo..oooo..o.woooo..ooo",
                    "ww.ooooooo.oooooooooooo.", "www..ooooooooooooooooo.w",
                    "wwwwwoooooooooooooooo.ww", "wwwww.ooooooooooooooo.ww"},
            {"wwww.oooo..oooo.oooo.www", "www.ooooooooooooooooo.ww",
                    "wwwooooooooo..oooooooo.w", "wwwoooooooooww.ooooooooo",
                    "wwoooo......www......ooo", ".oooooww..ww...ww....ooo",
                    ".ooooow.oow.oooww.oooooo", ".oo.w.w...ww..owwww.oooo",
                    "ooo.w.wwwwwwww.wwww.oooo", "w.o.www...wwo.w.o.wooooo",
                    "oooo.ww.wwwwwwwwwwww.ooo", "oooooow.wwwwwww...ww.ooo",
                    "ooooo.w.w.w.w..o.w.w.ooo", "ooo.www.w.www....w.w.ooo",
                    "ooo.www.wwwww....w.w.oo.", "oooooowoowwwoo...w.w.oow",
                    "ooooo..oowwwwo..ww.w.oo.", "ooooo..o.wwwww.www..oooo",
                    "..oo.w..w.ww.w.wwww.oooo", "w.oo.w.ww.wwo.ww.oww.ooo",
                    "wwwo..oooo..o..oooo..oo.", "wwwooooooooooooooooooo.w",
                    "wwww.oooooooooooooooo.ww", "wwwww.ooooooooooooooowww"}
    };
}
