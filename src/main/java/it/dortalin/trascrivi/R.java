package it.dortalin.trascrivi;

/** Costanti generate da Android per accedere alle risorse dell'app (colori, icone, stili, xml). */
public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f02000f;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_DortaLinTrascrivi = 0x7f0a000a;

        private style() {}
    }

    public static final class xml {
        public static int percorsi_file = 0x7f0c0000;

        private xml() {}
    }
}
