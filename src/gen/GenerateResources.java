// Resource generator: writes every data file the game reads (g1.pak, g2.pak, sd.dat, lang.dat,
// tr1.dat..tr18.dat, t0.png..t17.png, outro.png) as plain placeholders, in the formats of the
// game's own readers (Assets.loadIndex/readEntry/loadLanguage, GameMap.loadSpriteData/loadLevel).
// Art is placeholder: a flat colour per image (per cell of a sheet), sized as the code needs.
// Usage: java src/gen/GenerateResources.java <outputDir>   (standard JDK only, runs headless)
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class GenerateResources {
    static final int L = 24, WD = 12;          // car body length and width, px
    static final int COLS = 40, ROWS = 29;      // track size in 32 px tiles
    static final int MINI = 2;                  // minimap px per tile
    static final int MW = COLS * MINI, MH = ROWS * MINI;
    static final int[] CAR_RGB = {0xD02020, 0x2060D0, 0xE0C020}; // sheets 0-2 (cars 3-5 reuse them)
    static File out;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        out = new File(args[0]);
        out.mkdirs();
        short[][][] maps = new short[17][][];
        byte[][] g1 = new byte[33][], g2 = new byte[21][];

        // sd map 0 and the car sheets: one frame per 15 degrees (0 west, 90 north, 180 east)
        int[][] fw = new int[24][2];
        for (int k = 0; k < 24; k++) {
            double a = Math.toRadians(k * 15), c = Math.abs(Math.cos(a)), s = Math.abs(Math.sin(a));
            fw[k][0] = (int) Math.round(L * c + WD * s);
            fw[k][1] = (int) Math.round(L * s + WD * c);
        }
        maps[0] = new short[24][];
        int nx = 0, px = 0, mh = 0;
        for (int k = 0; k < 24; k++) {
            mh = Math.max(mh, fw[k][1]);
            int x, y = 0;
            if (k == 0 || k == 12) { x = 0; y = k == 12 ? fw[0][1] : 0; }     // hover sheet, stacked
            else if (k < 6 || k > 18) { x = px; px += fw[k][0]; }            // pressed sheet, from frame 1
            else { x = nx; nx += fw[k][0]; }                                  // normal sheet
            maps[0][k] = rect(x, y, fw[k][0], fw[k][1]);
        }
        for (int c = 0; c < 3; c++) {
            BufferedImage n = img(nx, mh), h = img(L, 2 * fw[0][1]), p = img(px, mh);
            for (int k = 0; k < 24; k++) {
                BufferedImage b = k == 0 || k == 12 ? h : k < 6 || k > 18 ? p : n;
                drawCar(b, maps[0][k], k, CAR_RGB[c]);
            }
            int base = c < 2 ? 3 * c : 15;
            g1[base] = png(n); g1[base + 1] = png(h); g1[base + 2] = png(p);
        }

        // g2 6, the HUD and effect sheet; its top-left 24 x 24 is kept for the built maps 17-20
        List<int[]> hud = new ArrayList<>();
        hud.add(new int[] {0, 0, 24, 24, 0x808080});
        maps[1] = new short[6][];
        for (int i = 0; i < 6; i++) maps[1][i] = hudRect(hud, 8, 8, 0xE0E0E0 - 0x181818 * i);
        maps[2] = new short[][] {rect(0, 0, 64, 96)};
        maps[3] = new short[4][];
        for (int i = 0; i < 4; i++) maps[3][i] = rect(12 * i, 0, 12, 20);
        maps[4] = new short[][] {hudRect(hud, 52, 12, 0x203050)};
        maps[5] = new short[][] {hudRect(hud, 32, 20, 0xF0F0F0)};
        maps[6] = new short[][] {hudRect(hud, 40, 12, 0xE02020)};
        maps[7] = new short[][] {hudRect(hud, 48, 6, 0x30C030)};
        maps[8] = new short[][] {hudRect(hud, 10, 10, 0x401010), hudRect(hud, 10, 10, 0xFF2020),
                hudRect(hud, 6, 4, 0x909090), hudRect(hud, 10, 4, 0x303030), hudRect(hud, 10, 4, 0x303030)};
        maps[9] = new short[][] {rect(0, 0, 4, 4)};
        maps[10] = new short[][] {hudRect(hud, 14, 38, 0xF0F0F0)};
        maps[11] = new short[18][];
        for (int i = 0; i < 18; i++) maps[11][i] = rect(0, 0, MW, MH);
        for (int m = 12; m < 16; m++) maps[m] = new short[][] {hudRect(hud, 16, 16, 0x806040 + 0x101010 * m)};
        maps[16] = new short[][] {rect(0, 0, 16, 16)};
        int hw = 0, hh = 0;
        for (int[] r : hud) { hw = Math.max(hw, r[0] + r[2]); hh = Math.max(hh, r[1] + r[3]); }
        BufferedImage hs = img(hw, hh);
        for (int[] r : hud) fill(hs, r[0], r[1], r[2], r[3], r[4]);
        short[] gauge = maps[10][0];
        Graphics2D gg = hs.createGraphics();
        gg.setComposite(AlphaComposite.Clear);  // the gauge is an outline: the bars show through it
        gg.fillRect(gauge[0] + 1, gauge[1] + 1, gauge[2] - 2, gauge[3] - 2);
        gg.dispose();
        g2[6] = png(hs);

        // g1: splash, panels, menu background, digit strip, arrows, pit views
        g1[18] = flat(40, 20, 0x404860);
        g1[19] = flat(160, 40, 0xC02020);
        g1[20] = flat(120, 60, 0x2040A0);
        g1[21] = flat(120, 40, 0x506080);
        g1[22] = flat(240, 16, 0xC8D0E0);
        g1[24] = digits();
        g1[26] = flat(7, 4, 0x202020);
        for (int i = 0; i < 6; i++) g1[27 + i] = flat(64, 96, CAR_RGB[i % 3]);
        for (int i = 0; i < g1.length; i++) if (g1[i] == null) g1[i] = flat(1, 1, 0);   // unused slots

        // g2: tyres, wheel strip, top bar, backdrop, overlays, tile sheets, item, forecast gauge
        for (int i = 0; i < 6; i++) g2[i] = flat(48, 20, 0x181818 + 0x080808 * i);
        g2[7] = flat(4 * 12, 4, 0x101010);
        g2[8] = flat(176, 36, 0x203060);
        g2[9] = flat(MW, MH, 0x3C8C3C);
        for (int i = 10; i < 15; i++) g2[i] = flat(32, 32, 0x909090 - 0x080808 * (i - 10));
        g2[15] = flat(MW, MH, 0x3C8C3C);        // overlayImage: its size sets the minimap scale
        for (int t = 0; t < 3; t++) g2[16 + t] = tiles(t);
        g2[19] = flat(16, 16, 0xA06020);
        g2[20] = flat(40, 40, 0x6080B0);

        write("g1.pak", pak(g1, 0, 1, 2, 3, 4, 5, 15, 16, 17, 18));
        write("g2.pak", pak(g2));
        write("sd.dat", spriteData(maps));
        write("lang.dat", lang());
        byte[][] t = layout();
        byte[] tr = track(t);
        for (int i = 1; i <= 18; i++) write("tr" + i + ".dat", tr);
        byte[] mini = minimap(t);
        for (int i = 0; i < 18; i++) write("t" + i + ".png", mini);
        write("outro.png", flat(120, 80, 0xE0B030));
    }

    static short[] rect(int x, int y, int w, int h) {
        return new short[] {(short) x, (short) y, (short) w, (short) h};
    }

    static short[] hudRect(List<int[]> hud, int w, int h, int rgb) {
        int x = 0;
        for (int[] r : hud) x = Math.max(x, r[0] + r[2]);
        hud.add(new int[] {x, 0, w, h, rgb});
        return rect(x, 0, w, h);
    }

    static BufferedImage img(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static void fill(BufferedImage b, int x, int y, int w, int h, int rgb) {
        Graphics2D g = b.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    /** A flat colour PNG of w x h. */
    static byte[] flat(int w, int h, int rgb) throws IOException {
        BufferedImage b = img(w, h);
        fill(b, 0, 0, w, h, rgb);
        return png(b);
    }

    static byte[] png(BufferedImage b) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(b, "png", o);
        return o.toByteArray();
    }

    /** Forward and left unit vectors of a heading: 0 west, 90 north (screen y grows down). */
    static double[] dirs(int k) {
        double a = Math.toRadians(k * 15);
        return new double[] {-Math.cos(a), -Math.sin(a), -Math.sin(a), Math.cos(a)};
    }

    /** The car body of frame k turned to its heading, centred in rect r, with a pale nose. */
    static void drawCar(BufferedImage b, short[] r, int k, int rgb) {
        double[] d = dirs(k);
        double cx = r[0] + r[2] / 2.0, cy = r[1] + r[3] / 2.0;
        Graphics2D g = b.createGraphics();
        g.setColor(new Color(rgb));
        g.fillPolygon(quad(cx, cy, d, L / 2.0, -L / 2.0));
        g.setColor(new Color(0xF0F0F0));
        g.fillPolygon(quad(cx, cy, d, L / 2.0, L / 2.0 - 6));
        g.dispose();
    }

    /** Polygon across the full body width between distances front and back along the heading. */
    static Polygon quad(double cx, double cy, double[] d, double front, double back) {
        Polygon p = new Polygon();
        double[][] pts = {{front, 1}, {front, -1}, {back, -1}, {back, 1}};
        for (double[] q : pts) {
            double x = cx + d[0] * q[0] + d[2] * q[1] * WD / 2.0, y = cy + d[1] * q[0] + d[3] * q[1] * WD / 2.0;
            p.addPoint((int) Math.round(x), (int) Math.round(y));
        }
        return p;
    }

    /** Digit strip: 13 glyphs . / 0-9 : of 8 x 12, each a 3 x 5 grid of 2 px blocks with a shadow. */
    static byte[] digits() throws IOException {
        int[] glyph = {0b000000000000010, 0b001001010100100, 0b111101101101111, 0b010110010010111,
            0b111001111100111, 0b111001111001111, 0b101101111001001, 0b111100111001111,
            0b111100111101111, 0b111001001001001, 0b111101111101111, 0b111101111001111,
            0b000010000010000};
        BufferedImage b = img(13 * 8, 12);
        for (int s = 1; s >= 0; s--)
            for (int i = 0; i < 13; i++)
                for (int p = 0; p < 15; p++)
                    if ((glyph[i] >> (14 - p) & 1) != 0)
                        fill(b, i * 8 + 1 + 2 * (p % 3) + s, 1 + 2 * (p / 3) + s, 2, 2, s == 1 ? 0x000000 : 0xFFFFFF);
        return png(b);
    }

    /** Base tile sheet of a theme: 128 x 128, cell n is tile type n (0 road, 1 grass, 2 wall, ...). */
    static byte[] tiles(int theme) throws IOException {
        int[] rgb = {0x707070, 0x3C8C3C, 0x383838, 0xA08050, 0x6080A0, 0x505050, 0x585858, 0x606060,
            0x484848, 0x404040, 0xB09060, 0x505860, 0x90A060, 0x80A070, 0x454545, 0xC0A070};
        BufferedImage b = img(128, 128);
        for (int n = 0; n < 16; n++) {
            int x = n % 4 * 32, y = n / 4 * 32, c = rgb[n] + 0x080402 * theme;
            fill(b, x, y, 32, 32, c);
            fill(b, x, y, 32, 1, c - 0x0C0C0C);  // faint grid line, so motion on the road shows
            fill(b, x, y, 1, 32, c - 0x0C0C0C);
        }
        return png(b);
    }

    /** Splits a PNG into its chunks (length, type, data, CRC), signature dropped. */
    static List<byte[]> chunks(byte[] png) {
        List<byte[]> l = new ArrayList<>();
        for (int p = 8; p < png.length; ) {
            int len = (png[p] & 0xFF) << 24 | (png[p + 1] & 0xFF) << 16 | (png[p + 2] & 0xFF) << 8 | png[p + 3] & 0xFF;
            byte[] c = new byte[len + 12];
            System.arraycopy(png, p, c, 0, c.length);
            l.add(c);
            p += c.length;
        }
        return l;
    }

    /**
     * PAK: image entries 0..n-1, each a u8 chunk count and u16 indices of the entries after them
     * that hold the chunks; the chunks of the slots in {@code first} come first in the file.
     */
    static byte[] pak(byte[][] imgs, int... first) throws IOException {
        int n = imgs.length;
        List<Integer> order = new ArrayList<>();
        for (int s : first) order.add(s);
        for (int i = 0; i < n; i++) if (!order.contains(i)) order.add(i);
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < n; i++) entries.add(null);
        for (int s : order) {
            List<byte[]> cs = chunks(imgs[s]);
            ByteArrayOutputStream d = new ByteArrayOutputStream();
            d.write(cs.size());
            for (byte[] c : cs) {
                d.write(entries.size() >> 8);
                d.write(entries.size());
                entries.add(c);
            }
            entries.set(s, d.toByteArray());
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(o);
        h.writeByte(0);
        h.writeShort(entries.size());
        int end = 3 + 5 * entries.size();
        for (byte[] e : entries) {
            end += e.length;
            h.writeInt(end);
            h.writeByte(0);
        }
        for (byte[] e : entries) h.write(e);
        return o.toByteArray();
    }

    /** sd.dat: maps of rects, then animTable (probes and wheels per heading), buffer, scratch. */
    static byte[] spriteData(short[][][] maps) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeByte(maps.length);
        for (short[][] m : maps) {
            d.writeShort(m.length);
            for (short[] r : m) for (short v : r) d.writeShort(v);
        }
        // Probe 0 at the centre, then body corners FL FR RR RL, then wheels FL FR RR RL.
        double[][] pts = {{L / 2.0, 1, WD / 2.0}, {L / 2.0, -1, WD / 2.0}, {-L / 2.0, -1, WD / 2.0},
            {-L / 2.0, 1, WD / 2.0}, {L / 2.0 - 5, 1, WD / 2.0}, {L / 2.0 - 5, -1, WD / 2.0},
            {5 - L / 2.0, -1, WD / 2.0}, {5 - L / 2.0, 1, WD / 2.0}};
        for (int k = 0; k < 24; k++) {
            double[] v = dirs(k);
            d.writeByte(0);
            d.writeByte(0);
            for (double[] p : pts) {
                d.writeByte((int) Math.round(v[0] * p[0] + v[2] * p[1] * p[2]));
                d.writeByte((int) Math.round(v[1] * p[0] + v[3] * p[1] * p[2]));
            }
        }
        d.write(new byte[] {10, 24, 54, 24, 54, 72, 10, 72});             // tyres on the 64 x 96 pit car
        d.write(new byte[] {2, 3, 7, 4, 7, 12, 7, 20, 7, 28});           // gauge bars inside the 14 x 38 gauge
        return o.toByteArray();
    }

    static byte[] lang() throws IOException {
        String[] s = new String[83];
        String[] a = {"Save", "Keys: %0 accelerate, %1 brake, %2 steer left, %3 steer right. Drive into the"
                + " pit lane during a race to repair the car and change tyres.", "Menu", "Records", "Settings",
            "Instructions", "About", "", "Sound: ", "Music: ", "On", "Off", "Laps:", "Start", "OK", "Continue",
            "New championship", "ALEX", "BRUNO", "CARLA", "DAVID", "ELENA", "FELIX", "Auto accelerate: ",
            "Driver names", "Standings", "Practice", "Race"};
        System.arraycopy(a, 0, s, 0, a.length);                           // ids -128 .. -101
        for (int i = 0; i < 18; i++) s[28 + i] = "Track " + (i + 1);      // ids -100 .. -83
        String[] b = {"", "", "Starting grid", "Chance of rain. Choose your tyres.", "Hard tyres",
            "Soft tyres", "Wet tyres", "Championship", "Single race", "", "A top-down car race.",
            "Have fun!", "Six cars, 18 tracks.", "RACING", "Version ", "Select", "Back", "Exit",
            "Race results", "Enter name", "Difficulty", "You finished ", "in the championship.", "",
            "Choose how hard the race is.", "Easy", "Hard", "Hall of fame", "Track records",
            "Choose driver", "Choose track", "", "Yes", "No", "Enable music?", "Main menu", "Hints: "};
        System.arraycopy(b, 0, s, 46, b.length);                          // ids -82 .. -46
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeInt(s.length);
        for (String x : s) d.writeUTF(x);
        return o.toByteArray();
    }

    /**
     * One layout for every track: a rectangular loop of road 4 tiles wide (rows 2-5 and 20-23,
     * columns 2-5 and 34-37) driven east along the bottom, north, west along the top and south.
     * Below the bottom straight a pit lane (rows 25-26) runs behind a wall (row 24, columns 17-21)
     * with open road at its entry (columns 10-16) and exit (columns 22-28).
     */
    static byte[][] layout() {
        byte[][] t = new byte[ROWS][COLS];
        for (int r = 0; r < ROWS; r++)
            for (int c = 0; c < COLS; c++) {
                boolean ring = c >= 2 && c <= 37 && r >= 2 && r <= 23 && !(c >= 6 && c <= 33 && r >= 6 && r <= 19);
                boolean pit = r >= 24 && r <= 26 && c >= 10 && c <= 28;
                t[r][c] = (byte) (r == 0 || c == 0 || r == ROWS - 1 || c == COLS - 1 ? 2 : ring || pit ? 0 : 1);
            }
        for (int c = 17; c <= 21; c++) t[24][c] = 2;
        return t;
    }

    static byte[] track(byte[][] t) throws IOException {
        // Gates {path, col1, row1, col2, row2}: first end left of or above the second. Path 0 is the
        // start line; 64 + 13 and 64 + 14 are the pit lane gates beside paths 13 and 14.
        int[][] gates = {{0, 29, 20, 29, 23}, {1, 32, 20, 32, 23}, {2, 34, 18, 37, 18}, {3, 34, 12, 37, 12},
            {4, 34, 7, 37, 7}, {5, 32, 2, 32, 5}, {6, 20, 2, 20, 5}, {7, 7, 2, 7, 5}, {8, 2, 7, 5, 7},
            {9, 2, 12, 5, 12}, {10, 2, 18, 5, 18}, {11, 7, 20, 7, 23}, {12, 10, 20, 10, 23},
            {13, 17, 20, 17, 23}, {14, 21, 20, 21, 23}, {77, 17, 25, 17, 26}, {78, 21, 25, 21, 26}};
        int[][] cars = {{28, 21}, {27, 22}, {26, 21}, {25, 22}, {24, 21}, {23, 22}};  // grid, front first
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeShort(COLS * ROWS);
        d.writeShort(COLS * 32);
        d.writeShort(ROWS * 32);
        d.writeByte(32);
        d.writeByte(0);
        for (byte[] row : t) d.write(row);
        d.writeShort(cars.length + 2 * gates.length);
        for (int i = 0; i < cars.length; i++) {
            d.write(new byte[] {(byte) (i + 1), (byte) cars[i][0], (byte) cars[i][1]});
            d.writeShort(180);  // facing east, the way of travel on the bottom straight
            d.writeByte(40);    // wobbleRange: AI aim varies by up to 9 % of a gate's width
        }
        for (int[] g : gates) {
            d.write(new byte[] {21, (byte) g[1], (byte) g[2], (byte) g[0], 50});
            d.write(new byte[] {22, (byte) g[3], (byte) g[4], (byte) g[0], 50});
        }
        return o.toByteArray();
    }

    static byte[] minimap(byte[][] t) throws IOException {
        int[] rgb = {0x909090, 0x3C8C3C, 0x282828};
        BufferedImage b = img(MW, MH);
        for (int r = 0; r < ROWS; r++)
            for (int c = 0; c < COLS; c++) fill(b, c * MINI, r * MINI, MINI, MINI, rgb[t[r][c]]);
        return png(b);
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(new File(out, name).toPath(), data);
    }
}
