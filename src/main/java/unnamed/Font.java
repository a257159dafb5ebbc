/*
 * Draws bitmap text from a glyph atlas, scores how well two person records match, and loads sprite
 * sheets whose frame images are rebuilt as PNG files in memory. A font comes from one resource:
 * its image plus a glyph table in data and glyphIndex, which the width and draw methods read. A
 * record holds a name, a birth date, maxHeight and 13 bytes in data. readFrom and writeTo move a
 * record to and from a 30-byte block, and the get...Match methods score it once against another
 * record, using -1 to mean not yet computed. loadWithPalette or load fill frames with
 * child instances whose year holds the frame id. While a sheet loads, data is the PNG buffer and
 * answerMatch its write position, so the same fields mean different things in each role.
 */
package unnamed;

import app.App;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Font
{
    public Image image;
    /**
     * Holds six metric bytes per glyph for a font and 13 comparison bytes for a record. During
     * sprite loading it is the PNG buffer, set to null afterwards.
     */
    public byte[] data;
    /**
     * Maps the low byte of a character code to the glyph's byte offset in data, or -1 when the
     * font has no glyph for it.
     */
    public short[] glyphIndex;
    /**
     * For a font this is the tallest glyph, used for vertical anchoring. For a record it is a
     * stored value: getGender compares it with 200 and drawSlot uses it as a frame id.
     */
    public int maxHeight;
    /**
     * Percent scores indexed by two sign indices. The table is not symmetric: [0][3] is 40 but
     * [3][0] is 20.
     */
    public static byte[][] compatTable;
    public static int[] signEnds;
    public static byte[] signTable;
    public static int[] daysInMonth;
    public static int[] sineTable;
    public String name;
    public byte day;
    public byte month;
    /**
     * Birth year for a record; for a sprite frame, the frame id that findFrame searches.
     */
    public short year;
    /**
     * Caches yearsSince as a byte; -1 until getAge first runs.
     */
    public byte age;
    public int gender;
    public int signIndex;
    public int nameMatch;
    public String nameMatchText;
    public int tableMatch;
    public String tableMatchText;
    public int dateMatch;
    public String dateMatchText;
    /**
     * Cached score of the compatibility answers for a record; while a sheet loads, the write
     * position in data used by writeChunk.
     */
    public int answerMatch;
    public String answerMatchText;
    public short width;
    public short height;
    public short originX;
    public short originY;
    public short srcX;
    public short srcY;
    /**
     * One array per property slot, with four shorts per entry; null when the frame has none.
     */
    public short[][] extras;
    /**
     * Only the first four entries are read, by drawFrame.
     */
    public static int[] flipTable = {0, 2, 1, 3, 6, 4, 7, 5, 3, 1, 2, 0, 5, 7, 4, 6};
    public static int[] crcTable = new int[256];
    public Font[] frames;

    /**
     * Reads a font resource in this order: one ignored byte, an int length followed by that many
     * image bytes, the glyph count minus one, then seven bytes per glyph (the code, then six
     * metrics). Any exception is swallowed, so the font stays loaded only as far as reading got.
     */
    public Font(String path)
    {
        try
        {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));

            dis.readByte();
            int imgLen = dis.readInt();
            byte[] imgData = new byte[imgLen];
            Game.readFully(dis, imgData, 0, imgLen);
            image = Image.createImage(imgData, 0, imgLen);

            // The byte stores the count minus one, so 0 means one glyph and 255 means 256.
            int charCount = (dis.readByte() & 0xFF) + 1;
            data = new byte[charCount * 6];
            glyphIndex = new short[256];

            for (int i = 0; i < 256; i++)
            {
                glyphIndex[i] = -1;
            }

            maxHeight = 0;

            for (int i = 0; i < charCount; i++)
            {
                int base = i * 6;
                int ch = dis.readByte() & 0xFF;
                // The metrics are source x, source y, width, height, vertical offset from the text
                // top, and advance. drawChar and drawString depend on this order.
                data[base + 0] = dis.readByte();
                data[base + 1] = dis.readByte();
                data[base + 2] = dis.readByte();
                data[base + 3] = dis.readByte();

                if (data[base + 3] > maxHeight)
                {
                    maxHeight = data[base + 3];
                }

                data[base + 4] = dis.readByte();
                data[base + 5] = dis.readByte();
                // Stores the byte offset, so lookups add the metric index directly; a repeated
                // code keeps its last entry.
                glyphIndex[ch] = (short) base;
            }

            height = (short) maxHeight;
            dis.close();
        }
        catch (Exception e) {}
    }

    /**
     * Returns the pen advance. The five accent characters give 0 because drawString places them over
     * the next glyph rather than beside it.
     */
    public final int charWidth(char c)
    {
        if (c == '\264' || c == '\250' || c == '`' || c == '~' || c == '^')
            return 0;

        short idx = glyphIndex[c & 0xFF];

        if (idx != -1)
            return data[idx + 5];
        else
            return 0;
    }

    /**
     * Returns the drawn cell width rather than the advance; accents give 0 here too.
     */
    public final int glyphWidth(char c)
    {
        if (c == '\264' || c == '\250' || c == '`' || c == '~' || c == '^')
            return 0;

        short idx = glyphIndex[c & 0xFF];

        if (idx != -1)
            return data[idx + 2];
        else
            return 0;
    }

    /**
     * Returns the cell height, used only for the baseline anchor on 'H'. Accents are not excluded
     * here.
     */
    private int glyphHeight(char c)
    {
        short idx = glyphIndex[c & 0xFF];

        if (idx != -1)
            return data[idx + 3];
        else
            return 0;
    }

    /**
     * Sums advances exactly as charWidth does, testing the same five accent codes as numbers, so
     * anchoring in drawString matches the pixels the pen moves. Missing glyphs add nothing, and
     * empty text gives 0.
     */
    public final int stringWidth(String text)
    {
        int total = 0;
        int i = 0;

        for (int n = text.length(); n != 0; n--)
        {
            int ch = text.charAt(i) & 0xFF;

            if (ch != 180 && ch != 168 && ch != 96 && ch != 126 && ch != 94)
            {
                short idx = glyphIndex[ch];

                if (idx != -1)
                    total += data[idx + 5];
            }

            i++;
        }

        return total;
    }

    /**
     * Anchors, then draws one glyph. The low anchor nibble n moves x left by n half-advances: 0 is
     * left, 1 centre, 2 right. The high nibble moves y up by that many halves of maxHeight. Bit
     * 0x40 instead puts y on the baseline of 'H'. Example: anchor 0x21, advance 8 and maxHeight 12
     * give x - 4 and y - 12.
     */
    public final void drawChar(Graphics g, char c, int x, int y, int anchor)
    {
        if ((anchor & 0xF) != 0)
        {
            x -= (charWidth(c) >> 1) * (anchor & 0xF);
        }

        if ((anchor & 0xF0) != 0)
        {
            if ((anchor & 0x40) == 0)
            {
                y -= (maxHeight >> 1) * (anchor >> 4 & 0xF);
            }
            else
            {
                y -= glyphHeight('H') - 1;
            }
        }

        // Unlike charWidth, the code is not masked here, so c must be below 256.
        short idx = glyphIndex[c];

        if (idx != -1)
        {
            // Saves the caller's clip, narrows it to the glyph cell so only that part of the atlas
            // shows, then restores it.
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(x, y + data[idx + 4], data[idx + 2], data[idx + 3]);
            // Shifts the whole atlas so the source point (data[0], data[1]) lands at (x, y +
            // data[4]).
            g.drawImage(image, x - (data[idx + 0] & 0xFF), y + data[idx + 4] - data[idx + 1], 0);
            g.setClip(cx, cy, cw, ch);
        }
    }

    /**
     * Uses the same anchor rules as drawChar, measured with stringWidth. An accent is held back and
     * drawn over the next character that has a glyph, and only the latest accent is kept.
     * Characters missing from the font do not move x.
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        short pendingGlyph = -1;

        if ((anchor & 0xF) != 0)
        {
            x -= (stringWidth(text) >> 1) * (anchor & 0xF);
        }

        if ((anchor & 0xF0) != 0)
        {
            if ((anchor & 0x40) == 0)
            {
                y -= (maxHeight >> 1) * (anchor >> 4 & 0xF);
            }
            else
            {
                y -= glyphHeight('H') - 1;
            }
        }

        // The clip is saved once. Each glyph resets to it before narrowing, because clipRect only
        // shrinks the clip.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int i = 0;

        for (int n = text.length(); n != 0; n--)
        {
            char c = text.charAt(i);

            if (c == '\264' || c == '\250' || c == '`' || c == '~' || c == '^')
            {
                // accent marks are drawn over the next visible glyph
                pendingGlyph = glyphIndex[c];
            }
            else
            {
                // As in drawChar, c must be below 256.
                short idx = glyphIndex[c];

                if (idx != -1)
                {
                    g.setClip(cx, cy, cw, ch);
                    g.clipRect(x, y + data[idx + 4], data[idx + 2], data[idx + 3]);
                    g.drawImage(image, x - (data[idx + 0] & 0xFF), y + data[idx + 4] - data[idx + 1], 0);

                    if (pendingGlyph != -1)
                    {
                        // Right-aligns the accent with the base glyph's advance: a base advance of
                        // 8 and an accent advance of 5 put the accent 3 pixels right of x.
                        int ax = x + data[idx + 5] - data[pendingGlyph + 5];
                        int ay = y + data[pendingGlyph + 4];
                        g.setClip(cx, cy, cw, ch);
                        g.clipRect(ax, ay, data[pendingGlyph + 2], data[pendingGlyph + 3]);
                        // ay already includes the accent's offset, so only its source y is
                        // subtracted.
                        g.drawImage(image, ax - (data[pendingGlyph + 0] & 0xFF), ay - data[pendingGlyph + 1], 0);
                        pendingGlyph = -1;
                    }

                    x += data[idx + 5];
                }
            }

            i++;
        }

        g.setClip(cx, cy, cw, ch);
    }

    public Font() {}

    /**
     * Maps a day and month to a sign index from signTable. The year 1900 is passed so dayNumber
     * counts within a single year; since 1900 % 4 is 0, one day is added after February. Example:
     * 21 March gives 80, which meets signEnds[2] and returns 11, while 22 March gives 81 and
     * returns 0.
     */
    public static int zodiacIndex(int d, int m)
    {
        int doy = dayNumber(d, m, 1900) - 1;

        for (int i = 0; i < 12; i++)
        {
            if (doy <= signEnds[i])
            {
                return signTable[i];
            }
        }

        // Only 12 thresholds are checked, so days after 355 (late December) end here and get 9,
        // the same as early January.
        return 9;
    }

    /**
     * A direct lookup with the first argument as the row, without any range check.
     */
    public static int compatValue(int sign1, int sign2)
    {
        return compatTable[sign1][sign2];
    }

    /**
     * Counts letters in both upper-cased names: L, V, E and Y add 2 each, O adds 4 and U adds 3.
     * The total picks a tier, and half the combined length is subtracted from it; the result is
     * clamped to 0..99. Example: LEO and ANA give 8 points, so tier 30 minus 3 is 27. Names with
     * none of these letters give 0.
     */
    public static int nameCompat(String name1, String name2)
    {
        int points = 0;
        String n1 = name1.toUpperCase();
        String n2 = name2.toUpperCase();
        int len1 = n1.length();
        int len2 = n2.length();
        int i;

        for (i = 0; i < len1; i++)
        {
            char a = n1.charAt(i);

            if (a == 'L')
                points += 2;

            if (a == 'O')
                points += 4;

            if (a == 'V')
                points += 2;

            if (a == 'E')
                points += 2;

            if (a == 'Y')
                points += 2;

            if (a == 'U')
                points += 3;
        }

        for (i = 0; i < len2; i++)
        {
            char a = n2.charAt(i);

            if (a == 'L')
                points += 2;

            if (a == 'O')
                points += 4;

            if (a == 'V')
                points += 2;

            if (a == 'E')
                points += 2;

            if (a == 'Y')
                points += 2;

            if (a == 'U')
                points += 3;
        }

        // Addition binds before the shift, so this is half the total length, rounded down.
        int base = len1 + len2 >> 1;
        int compat = 0;

        // Each later test overwrites the earlier one, so the highest tier reached wins.
        if (points > 0)
            compat = 5 - base;

        if (points > 2)
            compat = 10 - base;

        if (points > 4)
            compat = 20 - base;

        if (points > 6)
            compat = 30 - base;

        if (points > 8)
            compat = 40 - base;

        if (points > 10)
            compat = 50 - base;

        if (points > 12)
            compat = 60 - base;

        if (points > 14)
            compat = 70 - base;

        if (points > 16)
            compat = 80 - base;

        if (points > 18)
            compat = 90 - base;

        if (points > 20)
            compat = 100 - base;

        if (points > 22)
            compat = 110 - base;

        if (compat < 0)
            compat = 0;

        if (compat > 99)
            compat = 99;

        return compat;
    }

    /**
     * Counts days from the start of 1900, with every fourth year a leap year, so the difference of
     * two results is the span between the dates. Example: 1 March 1980 gives 1 + 29200 + 20 + 59 +
     * 1 = 29281.
     */
    public static int dayNumber(int d, int m, int y)
    {
        // The shift adds one day for each earlier leap year, 1900 included.
        int julian = d + ((y - 1900) * 365 + ((y - 1900) >> 2));

        for (int i = 0; i < m - 1; i++)
        {
            julian += daysInMonth[i];
        }

        if (y % 4 == 0 && m > 2)
            julian++;

        return julian;
    }

    /**
     * Returns whole years from the given date to today, computed from the system clock in UTC and
     * walked forward from 1970. Example: born 15 June 1980 and today 10 March 2024 gives 44, less
     * one because June is after March, so 43.
     */
    public static int yearsSince(int d, int m, int y)
    {
        // Made zero-based to compare with mo from the month loop.
        m--;
        long now = System.currentTimeMillis();
        long sec = now / 1000L;
        long min = sec / 60L;
        long hrs = min / 60L;
        int days = (int) (hrs / 24L);
        int yearLen = 365;
        int yr = 1970;

        do
        {
            if (yr % 4 == 0)
                yearLen = 366;
            else
                yearLen = 365;

            if (days < yearLen)
            {
                int mo;

                // February gets an extra day when the current year is divisible by 4.
                for (mo = 0; days >= daysInMonth[mo] + (mo == 1 && yearLen == 366 ? 1 : 0); mo++)
                {
                    days -= daysInMonth[mo] + (mo == 1 && yearLen == 366 ? 1 : 0);
                }

                int day = days + 1;
                int yrDiff = yr - y;

                // Subtracts one year when the birthday has not yet come this year.
                if (m > mo || m == mo && d > day)
                    yrDiff--;

                return yrDiff;
            }

            days -= yearLen;
            yr++;
        } while (true);
    }

    /**
     * Averages three sine waves with periods of 23, 28 and 33 days over the absolute day span
     * between the dates, giving -100..100. Equal dates give 0.
     */
    public static int pairScore(int d1, int m1, int y1, int d2, int m2, int y2)
    {
        int days1 = dayNumber(d1, m1, y1);
        int days2 = dayNumber(d2, m2, y2);
        int diff = days2 - days1;

        if (diff < 0)
            diff = -diff;

        int score = phaseSine(diff, 23);
        score += phaseSine(diff, 28);
        score += phaseSine(diff, 33);
        score /= 3;
        return score;
    }

    /**
     * Turns the position within a cycle into an angle and scales its sine to -100..100. Example:
     * value 7 and cycle 28 give 90 degrees, which is 65536 * 100 >> 16 = 100.
     */
    public static int phaseSine(int value, int cycle)
    {
        int remainder = value % cycle;
        int angle = remainder * 360 / cycle;
        return sinDegrees(angle) * 100 >> 16;
    }

    /**
     * Reflects an angle onto the quarter table: 135 uses sineTable[45] and 200 uses
     * -sineTable[20]. Inputs from phaseSine are never negative.
     */
    public static int sinDegrees(int deg)
    {
        deg %= 360;

        if (deg <= 90)
            return sineTable[deg];

        if (deg <= 180)
            return sineTable[180 - deg];

        if (deg <= 270)
            return -sineTable[deg - 180];
        else
            return -sineTable[360 - deg];
    }

    /**
     * Creates a blank record: name NOMBRE, 1 January 1980, maxHeight 100, 13 zero bytes, and every
     * cache at -1 or null.
     */
    public Font(int slot)
    {
        age = -1;
        gender = -1;
        signIndex = -1;
        nameMatch = -1;
        nameMatchText = null;
        tableMatch = -1;
        tableMatchText = null;
        dateMatch = -1;
        dateMatchText = null;
        answerMatch = -1;
        answerMatchText = null;
        maxHeight = 100;
        name = "NOMBRE";
        day = 1;
        month = 1;
        year = 1980;
        data = new byte[13];
    }

    /**
     * d, m and y are narrowed to byte, byte and short.
     */
    public Font(String nm, int d, int m, int y, int h)
    {
        age = -1;
        gender = -1;
        signIndex = -1;
        nameMatch = -1;
        nameMatchText = null;
        tableMatch = -1;
        tableMatchText = null;
        dateMatch = -1;
        dateMatchText = null;
        answerMatch = -1;
        answerMatchText = null;
        name = nm;
        day = (byte) d;
        month = (byte) m;
        year = (short) y;
        maxHeight = h;
        data = new byte[13];
    }

    public int getAge()
    {
        if (age == -1)
            age = (byte) yearsSince(day, month, year);

        return age;
    }

    /**
     * 200 or more gives 1, anything else gives 2. The value is cached; saving a new level resets
     * it.
     */
    public int getGender()
    {
        if (gender == -1)
            gender = maxHeight >= 200 ? 1 : 2;

        return gender;
    }

    public int getSignIndex()
    {
        if (signIndex == -1)
            signIndex = zodiacIndex(day, month);

        return signIndex;
    }

    public String getSignName()
    {
        return App.zodiacLines[getSignIndex()];
    }

    /**
     * Reads the 30-byte layout: the name length, a 10-byte name area, day, month, year and
     * maxHeight as big-endian shorts, then 13 data bytes. Cached scores are not reset here.
     */
    public void readFrom(byte[] src, int pos)
    {
        int len = src[pos++];
        name = new String(src, pos, len);
        pos += 10;
        day = src[pos++];
        month = src[pos++];
        int msb = src[pos] & 0xFF;
        int lsb = src[pos + 1] & 0xFF;
        year = (short) (msb << 8 | lsb & 0xFFFF);
        pos += 2;
        msb = src[pos] & 0xFF;
        lsb = src[pos + 1] & 0xFF;
        // The short cast sign-extends, so stored bytes FF FF read back as -1, the value drawScore
        // tests for.
        maxHeight = (short) (msb << 8 | lsb & 0xFFFF);
        pos += 2;
        System.arraycopy(src, pos, data, 0, 13);
    }

    /**
     * Writes the layout readFrom reads. The name must fit its 10-byte area in single-byte
     * characters, because len bytes are copied without a check.
     */
    public void writeTo(byte[] dst, int pos)
    {
        int len = name.length();
        dst[pos++] = (byte) len;
        System.arraycopy(name.getBytes(), 0, dst, pos, len);
        pos += 10;
        dst[pos++] = day;
        dst[pos++] = month;
        dst[pos++] = (byte) (year >> 8);
        dst[pos++] = (byte) year;
        dst[pos++] = (byte) (maxHeight >> 8);
        dst[pos++] = (byte) maxHeight;
        System.arraycopy(data, 0, dst, pos, 13);
    }

    public static int tileSize()
    {
        return App.sprites.frames[5].height;
    }

    /**
     * The score and its percent text are cached per record, not per partner, so a later call with
     * a different record returns the first result.
     */
    public int getNameMatch(Font other)
    {
        if (nameMatch == -1)
        {
            nameMatch = nameCompat(name, other.name);
            nameMatchText = Integer.toString(nameMatch) + "%";
        }

        return nameMatch;
    }

    public String getNameMatchText(Font other)
    {
        getNameMatch(other);
        return nameMatchText;
    }

    /**
     * The record whose gender is 2 supplies the row, which matters because compatTable is not
     * symmetric.
     */
    public int getTableMatch(Font other)
    {
        if (tableMatch == -1)
        {
            Font first;
            Font second;

            if (getGender() == 2)
            {
                first = this;
                second = other;
            }
            else
            {
                first = other;
                second = this;
            }

            tableMatch = compatValue(first.getSignIndex(), second.getSignIndex());
            tableMatchText = Integer.toString(tableMatch) + "%";
        }

        return tableMatch;
    }

    public String getTableMatchText(Font other)
    {
        getTableMatch(other);
        return tableMatchText;
    }

    /**
     * Averages pairScore with 100, moving -100..100 into 0..100; equal dates score 50.
     */
    public int getDateMatch(Font other)
    {
        if (dateMatch == -1)
        {
            int a = pairScore(day, month, year, other.day, other.month, other.year);
            dateMatch = a + 100 >> 1;
            dateMatchText = Integer.toString(dateMatch) + "%";
        }

        return dateMatch;
    }

    public String getDateMatchText(Font other)
    {
        getDateMatch(other);
        return dateMatchText;
    }

    /**
     * Counts equal positions in the two 13-byte arrays and rounds the percentage down: 6 matches
     * give 46 and 13 give 100.
     */
    public int getAnswerMatch(Font other)
    {
        if (answerMatch == -1)
        {
            answerMatch = 0;

            for (int i = 12; i >= 0; i--)
                if (data[i] == other.data[i])
                    answerMatch++;

            answerMatch = answerMatch * 100 / 13;
            answerMatchText = Integer.toString(answerMatch) + "%";
        }

        return answerMatch;
    }

    public String getAnswerMatchText(Font other)
    {
        getAnswerMatch(other);
        return answerMatchText;
    }

    /**
     * Draws sprite frame 5, then the avatar frame just after the one whose id equals maxHeight;
     * nothing more is drawn if no frame has that id.
     */
    public void drawSlot(Graphics g, int y)
    {
        App.sprites.drawFrame(g, 5, 0, y, 0);
        int frame = App.avatarSprites.findFrame(maxHeight);

        if (frame != -1)
            App.avatarSprites.drawFrame(g, frame + 1, 0, y, 0);
    }

    public void drawName(Graphics g, int y)
    {
        // Anchor 17 centres the name on x 149 and raises it by half the font height, so y + 30 is
        // its middle.
        App.largeFont.drawString(g, name, 149, y + 4 + 26, 17);
    }

    public void drawScore(Graphics g, int y)
    {
        App.largeFont.drawString(g, name, 149, y + 4, 1);
        Font friend = App.getRecord(0);

        // Draws the bar only for records other than record 0 whose maxHeight is not -1; its y
        // offset works out to y + 30.
        if (maxHeight != -1 && this != friend)
            App.drawProgress(g, 66, y + 4 + 52 - 23 - 3, getAnswerMatch(friend), 169, true, getAnswerMatchText(friend));
    }

    public Font(int width, int height) {}

    public Font(int x, int y, int z) {}

    /**
     * CRC-32 over length bytes from offset, starting from all ones and inverted at the end, as PNG
     * chunks require.
     */
    public int crc(int offset, int length)
    {
        int crc = -1;

        while (--length >= 0)
            crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8;

        return ~crc;
    }

    public void writeInt(int offset, int value)
    {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    // writes length, type and CRC around chunk data already placed at answerMatch + 8
    public void writeChunk(String type, int length)
    {
        // Example: IHDR with 13 bytes at 8 puts its CRC at 29 and moves the position to 33. The
        // CRC covers type and payload but not the length.
        writeInt(answerMatch, length);
        // The type must be exactly four single-byte characters.
        System.arraycopy(type.getBytes(), 0, data, answerMatch + 4, 4);
        writeInt(answerMatch + length + 8, crc(answerMatch + 4, length + 4));
        answerMatch += length + 12;
    }

    /**
     * Builds an indexed-colour PNG in data from a palette and compressed pixels read from src,
     * then decodes it. Each call restarts at position 0. When data is null, a 10240-byte buffer is
     * made for this call and dropped afterwards; otherwise the existing buffer is reused and may
     * be replaced by a larger one.
     */
    public Image encodePng(int width, int height, byte[] palette, int trnsLen, DataInputStream src, int compLen)
    {
        boolean cleanup = false;

        if (data == null)
        {
            data = new byte[10240];
            answerMatch = 0;
            cleanup = true;
        }

        // PNG file signature
        writeInt(0, 0x89504E47);
        writeInt(4, 0x0D0A1A0A);
        answerMatch = 8;
        writeInt(answerMatch + 8, width);
        writeInt(answerMatch + 12, height);
        // Sets bit depth 8, colour type 3 (palette), default compression and filter, and no
        // interlace.
        data[answerMatch + 16] = 8;
        data[answerMatch + 17] = 3;
        data[answerMatch + 18] = 0;
        data[answerMatch + 19] = 0;
        data[answerMatch + 20] = 0;
        writeChunk("IHDR", 13);
        System.arraycopy(palette, 0, data, answerMatch + 8, palette.length);
        writeChunk("PLTE", palette.length);

        // Makes trnsLen entries opaque and the next one transparent: 3 gives alpha bytes 255, 255,
        // 255, 0. -1 writes no tRNS chunk.
        if (trnsLen != -1)
        {
            int i;

            for (i = 0; i < trnsLen; i++)
                data[answerMatch + 8 + i] = -1;

            data[answerMatch + 8 + i] = 0;
            writeChunk("tRNS", trnsLen + 1);
        }

        // The 24 bytes cover the IDAT header and CRC plus the whole IEND chunk; the copy keeps
        // everything written so far.
        if (answerMatch + compLen + 24 > data.length)
        {
            byte[] tmp = data;
            data = new byte[answerMatch + compLen + 24];
            System.arraycopy(tmp, 0, data, 0, answerMatch);
            System.gc();
        }

        try
        {
            // Compressed bytes go straight into the IDAT payload. An IOException is ignored, and
            // the chunk is finished with whatever the buffer holds.
            Game.readFully(src, data, answerMatch + 8, compLen);
        }
        catch (IOException e) {}

        writeChunk("IDAT", compLen);
        writeChunk("IEND", 0);
        // After IEND, answerMatch equals the file length.
        Image img = Image.createImage(data, 0, answerMatch);

        if (cleanup)
        {
            data = null;
            System.gc();
        }

        return img;
    }

    public Font load(String path) throws IOException
    {
        return loadWithPalette(path, null, -1, -1);
    }

    /**
     * A palette resource, if found, replaces the sheet's palettes for all frames. Its layout is a
     * transparency count, an entry count where 0 means 256, then three bytes per entry. Frame ids
     * from firstId to lastId are kept, or all of them when firstId is -1.
     */
    public Font loadWithPalette(String path, String paletteRef, int firstId, int lastId) throws IOException
    {
        byte[] palData = null;
        short palTrnsLen = -1;

        if (paletteRef != null)
        {
            // A leading slash makes the path absolute rather than relative to this package.
            if (paletteRef.charAt(0) != '/')
                paletteRef = '/' + paletteRef;

            InputStream is;

            if ((is = getClass().getResourceAsStream(paletteRef)) != null)
            {
                DataInputStream pal = new DataInputStream(is);
                palTrnsLen = pal.readShort();
                int palEntries = pal.read();

                if (palEntries == 0)
                    palEntries = 256;

                palData = new byte[palEntries * 3];
                Game.readFully(pal, palData, 0, palData.length);
                pal.close();
            }
        }

        loadSpriteSheet(path, palData, palTrnsLen, firstId, lastId);
        return this;
    }

    /**
     * Reads the header, the palettes, then each frame's id, origin, image reference, palette
     * number, size and data. Frames with their own picture get a PNG from encodePng, while
     * referring frames share another frame's image, with srcX and srcY giving the region. If the
     * resource is missing, frames is left unchanged; data is null on return either way.
     */
    public Font loadSpriteSheet(String path, byte[] palData, int palTrnsLen, int firstId, int lastId) throws IOException
    {
        InputStream is = null;
        answerMatch = 0;
        data = new byte[10240];

        if ((is = getClass().getResourceAsStream(path)) != null)
        {
            DataInputStream sheet = new DataInputStream(is);
            int keptCount = 0;
            int headerRead = 0;
            // This byte counts the header bytes after it. Example: 7 means the four fixed fields,
            // one optional byte, and two skipped bytes.
            int headerLength = sheet.readByte();
            int paletteCount = sheet.readByte();
            int totalFrames = sheet.readShort();
            int maxExtraProps = sheet.readByte();
            headerRead = 4;

            if (headerLength > 4)
            {
                sheet.readByte();
                headerRead++;
            }

            if (headerLength > headerRead)
                sheet.skipBytes(headerLength - headerRead);

            frames = new Font[totalFrames];
            short[] imgRefs = new short[totalFrames];
            byte[][] ourPal = null;
            short[] ourTrns = null;

            if (palData == null)
            {
                ourPal = new byte[paletteCount][];
                ourTrns = new short[paletteCount];

                for (int i = 0; i < paletteCount; i++)
                {
                    int l = (sheet.readByte() & 0xFF) + 1;
                    ourPal[i] = new byte[l * 3];
                    Game.readFully(sheet, ourPal[i], 0, ourPal[i].length);
                    ourTrns[i] = sheet.readShort();
                }
            }
            else
            {
                // Steps over the sheet's palettes to reach the frames; the supplied palette
                // becomes the only one.
                for (int i = 0; i < paletteCount; i++)
                {
                    int toskip = ((sheet.readByte() & 0xFF) + 1) * 3 + 2;
                    sheet.skipBytes(toskip);
                }

                ourPal = new byte[1][];
                ourTrns = new short[1];
                ourPal[0] = palData;
                ourTrns[0] = (short) palTrnsLen;
            }

            for (int i = 0; i < totalFrames; i++)
            {
                Font f = new Font(0, 0);
                f.year = sheet.readShort();
                f.originX = sheet.readShort();
                f.originY = sheet.readShort();
                // Indexed by kept position so it stays aligned with frames after trimming; a
                // dropped frame's slot is reused by the next frame.
                imgRefs[keptCount] = sheet.readShort();
                int palref = sheet.readByte();

                if (palData != null)
                    palref = 0;

                boolean keep = firstId == -1 || f.year >= firstId && f.year <= lastId;
                boolean exists = imgRefs[keptCount] != -1;

                // -1 means the frame has its own picture starting at 0,0. A zero width or height
                // gives no image.
                if (!exists)
                {
                    f.srcY = 0;
                    f.srcX = 0;
                    f.width = sheet.readShort();
                    f.height = sheet.readShort();

                    if (f.width != 0 && f.height != 0)
                    {
                        int len = sheet.readInt();

                        if (keep)
                            f.image = encodePng(f.width, f.height, ourPal[palref], ourTrns[palref], sheet, len);
                        else
                            sheet.skipBytes(len);
                    }
                    else
                    {
                        f.image = null;
                    }
                }
                else
                {
                    f.srcX = sheet.readShort();
                    f.srcY = sheet.readShort();
                    f.width = sheet.readShort();
                    f.height = sheet.readShort();
                }

                if (keep)
                {
                    for (int prop = 0; prop < maxExtraProps; prop++)
                    {
                        int len;

                        // Each entry is four shorts, so a dropped frame skips len * 8 bytes. The
                        // slot array is only made once some slot is non-empty.
                        if ((len = sheet.readByte()) > 0)
                        {
                            if (f.extras == null)
                                f.extras = new short[maxExtraProps][];

                            short[] extra = new short[len << 2];
                            int k = 0;

                            for (int j = len; j > 0; j--)
                            {
                                extra[k] = sheet.readShort();
                                extra[k + 1] = sheet.readShort();
                                extra[k + 2] = sheet.readShort();
                                extra[k + 3] = sheet.readShort();
                                k += 4;
                            }

                            f.extras[prop] = extra;
                        }
                    }
                }
                else
                {
                    for (int prop = 0; prop < maxExtraProps; prop++)
                    {
                        int len = sheet.readByte();
                        sheet.skipBytes(len << 3);
                    }
                }

                // One byte and a length-prefixed block end each frame and are skipped.
                sheet.readByte();
                int glen = sheet.readByte();
                sheet.skipBytes(glen);

                if (keep)
                    frames[keptCount++] = f;
            }

            if (firstId != -1)
            {
                Font[] frames2 = new Font[keptCount];
                System.arraycopy(frames, 0, frames2, 0, keptCount);
                frames = frames2;
            }

            // frames that reference another frame share its image
            for (int i = frames.length - 1; i >= 0; i--)
                if (frames[i] != null && imgRefs[i] != -1)
                {
                    // findFrame searches by id, so frames must be in ascending id order and the
                    // referenced frame must have been kept.
                    Font old = frames[findFrame(imgRefs[i])];
                    frames[i].image = old.image;
                }

            for (int i = 0; i < ourPal.length; i++)
                ourPal[i] = null;

            sheet.close();
        }

        data = null;
        System.gc();
        return this;
    }

    /**
     * Binary search on frame ids returning the index, or -1 if absent. Example: for ids 0, 2, 5, 9
     * and id 5, index 1 holds 2, so the search moves right and finds index 2.
     */
    public int findFrame(int id)
    {
        int bot = 0;
        int top = frames.length - 1;

        while (bot <= top)
        {
            int cur = bot + top >> 1;

            if (frames[cur].year == id)
            {
                return cur;
            }
            else if (id > frames[cur].year)
            {
                bot = cur + 1;
            }
            else
            {
                top = cur - 1;
            }
        }

        return -1;
    }

    /**
     * id is an array index here, not a frame id, and out-of-range values draw nothing. Bit 1
     * mirrors and bit 2 flips vertically, so the origin is measured from the far edge: width 20
     * and originX 5, mirrored, give x - 14.
     */
    public void drawFrame(Graphics g, int id, int x, int y, int anchor)
    {
        if (id >= 0 && id < frames.length)
        {
            Font f = frames[id];
            int ax;

            if ((anchor & 1) == 0)
                ax = x - f.originX;
            else
                ax = x - (f.width - f.originX - 1);

            int ay;

            if ((anchor & 2) == 0)
                ay = y - f.originY;
            else
                ay = y - (f.height - f.originY - 1);

            // Maps the two flip bits to the drawRegion transforms none, mirror, mirror rotated
            // 180, and rotate 180.
            g.drawRegion(f.image, f.srcX, f.srcY, f.width, f.height, flipTable[anchor & 3], ax, ay, 0);
        }
    }

    static
    {
        int j;

        // CRC-32 lookup table for PNG chunks
        for (int i = 0; i < 256; i++)
        {
            j = i;

            // Eight shifts per byte with the reflected polynomial used by PNG's CRC-32.
            for (int k = 8; --k >= 0;)
                if ((j & 1) != 0)
                    j = j >>> 1 ^ 0xEDB88320;
                else
                    j >>>= 1;

            crcTable[i] = j;
        }

        compatTable = new byte[][]
                {
                        {
                                50, 40, 60, 40, 100, 20, 50, 40, 80, 40,
                                60, 20
                        }, {
                        40, 50, 20, 60, 20, 80, 40, 50, 20, 100,
                        20, 60
                }, {
                        60, 20, 50, 40, 80, 20, 100, 40, 50, 40,
                        100, 20
                }, {
                        20, 80, 40, 50, 20, 60, 40, 100, 40, 50,
                        20, 80
                }, {
                        60, 20, 60, 20, 50, 40, 60, 40, 100, 40,
                        50, 20
                }, {
                        50, 40, 100, 20, 80, 20, 50, 40, 60, 40,
                        100, 40
                }, {
                        40, 50, 40, 80, 40, 60, 40, 50, 20, 60,
                        20, 100
                }, {
                        60, 20, 50, 20, 80, 20, 60, 20, 50, 20,
                        80, 20
                }, {
                        40, 80, 20, 50, 20, 100, 40, 60, 20, 50,
                        20, 60
                }, {
                        60, 20, 60, 20, 50, 40, 80, 20, 80, 20,
                        50, 20
                }, {
                        40, 80, 20, 100, 20, 50, 40, 80, 20, 60,
                        20, 50
                }, {
                        20, 60, 20, 80, 20, 40, 100, 20, 60, 20,
                        50, 50
                }
        };
        // Upper bounds on the zero-based day of year, counting February as 29 days.
        signEnds = new int[]
                {
                        20, 49, 80, 110, 141, 172, 204, 235, 266, 297, 328, 355, 366
                };
        signTable = new byte[]
                {
                        9, 10, 11, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9
                };
        // February has 28 days here; dayNumber and yearsSince add the leap day themselves.
        daysInMonth = new int[]
                {
                        31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
                };
        // Holds 91 entries, one per degree from 0 to 90, where 65536 means 1.0.
        sineTable = new int[]
                {
                        0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961,
                        18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772,
                        32768, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695,
                        45525, 46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963,
                        55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965,
                        62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286,
                        65376, 65446, 65496, 65526, 65536
                };
    }
}
