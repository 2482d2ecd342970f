/*
 * Reads the plain resource files: the sprite table /sprites.txt, and lines and numbers for the
 * texts and the tracks. A sprite row is: id width height frames frameMs anchorX anchorY, then an
 * x y pair for each point.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

final class Resources {
    /** Rows of the sprite table by id, read on first use. */
    private static Hashtable table;

    /** Returns the row of one id as a one-sequence list; id -1 gives no sequence. */
    public static int[][] load(int id, boolean unused) {
        return load(new int[]{id, -1}, unused);
    }

    /** Returns the rows of the ids up to the first -1, one sequence each. */
    public static int[][] load(int[] ids, boolean unused) {
        if (table == null) {
            table = new Hashtable();
            String[] rows = lines("/sprites.txt");
            for (int i = 0; i != rows.length; i++) {
                int[] row = numbers(rows[i]);
                table.put(new Integer(row[0]), row);
            }
        }
        int count = 0;
        while (ids[count] != -1) {
            count++;
        }
        int[][] data = new int[count][];
        for (int i = 0; i != count; i++) {
            data[i] = (int[]) table.get(new Integer(ids[i]));
        }
        return data;
    }

    /** Returns the lines of a UTF-8 resource, less blank lines and those starting with #. */
    public static String[] lines(String path) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStream in = Resources.class.getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            do {
                c = reader.read();
                if (c == '\n' || c == -1) {
                    String text = line.toString().trim();
                    if (text.length() != 0 && text.charAt(0) != '#') {
                        lines.addElement(text);
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Returns the whole numbers of a line, separated by spaces. */
    public static int[] numbers(String line) {
        Vector values = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ' ') {
                if (start >= 0) {
                    values.addElement(line.substring(start, i));
                    start = -1;
                }
            } else if (start < 0) {
                start = i;
            }
        }
        int[] result = new int[values.size()];
        for (int i = 0; i != result.length; i++) {
            result[i] = Integer.parseInt((String) values.elementAt(i));
        }
        return result;
    }
}
