/*
 * Shows a full-screen product promotion page: a carousel of product entries, each with an image or
 * text, a label and up to two buttons that lead to a buy or category URL opened through the
 * platform. Configuration comes from application properties read in loadConfig, and digit codes
 * typed while the screen is not ready can override them through the static settings array. A
 * caller is expected to run parseData and setResources, then init. After that, consumeKey records
 * key bits, handleKeys acts on them and clears them, and paint draws the current state. Layout
 * positions are computed in selectProduct each time the product changes and are only read in
 * paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class ProductScreen
{
    /**
     * Overrides for properties, where -1 means unset. [0] picks the MG_Impl value (0 to 3), [1] or
     * [2] set to 2 hide the category or buy URIs, [3] limits how many products are kept, and [4]
     * other than -1 rotates the product list.
     */
    private static final byte[] settings = new byte[5];
    /**
     * Set once any code stores a setting; it makes readProperty apply the overrides and makes init
     * and isEnabled reload the configuration.
     */
    private static boolean settingsChanged = false;
    /**
     * Holds the last four typed digits, each as digit plus one in a 4-bit nibble; earlier digits
     * shift out of the short.
     */
    private short codeBuffer = 0;
    /**
     * 0 while collecting a code, 1 when the next digit is the value for settings[codeSlot].
     */
    private int codeState = 0;
    private int codeSlot = -1;
    /**
     * Bits set by consumeKey since the last handleKeys, which clears them.
     */
    private int keyState = 0;
    private boolean showCommands = true;
    private ByteStringBuilder leftLabel = null;
    private ByteStringBuilder rightLabel = null;
    private MIDlet midlet = null;
    private Object[] resources = null;
    private boolean ready = false;
    private Image productImage = null;
    private int productIndex = 0;
    private int selectedProduct = 0;
    private String targetUrl = null;
    /**
     * 0 means the buy button has focus, 1 the category button, 2 neither.
     */
    private int focusArea = 0;
    private boolean showBuy = true;
    private boolean showCategory = true;
    private String[] productNames = null;
    private short[] mainImageIds = null;
    private short[] buyImageIds = null;
    private short[] topImageIds = null;
    /**
     * One entry per shown slot: an index into productNames, or -1 for a LOG entry.
     */
    private int[] productSlots = null;
    private String[] buyUris = null;
    private String[] catUris = null;
    /**
     * 0 disabled, 1 static, 2 wap, 3 wapstatic, as parsed from MG_Impl.
     */
    private int implMode = 0;
    /**
     * 0 product page, 1 confirm opening targetUrl, 2 text-only page without a link.
     */
    private int screenState = 0;
    private boolean showStatusBar = false;
    private short[] titleLayout = null;
    private short[] hintLayout = null;
    private short[] labelLayout = null;
    private ByteStringBuilder topSprite = null;
    private ByteStringBuilder mainSprite = null;
    private ByteStringBuilder buySprite = null;
    private int bottomBarHeight = 0;
    private int buttonWidth = 0;
    /**
     * Counts down from 6 to 0 once per product-page paint, then restarts at 6; half of it shifts
     * the arrow tips, which animates them by up to 3 pixels.
     */
    private int arrowOffset = 6;
    private int imageY = 0;
    private int imageCenterY = 0;
    private int labelY = 0;
    private int buyY = 0;
    private int catY = 0;
    private int bottomBarTextHeight = 0;
    private int screenHeight = -1;
    private int screenWidth = -1;
    private int savedColor = 0;
    /**
     * Eleven text ids read by parseData; init loads the texts for them into sprites, and paint and
     * selectProduct use fixed indices into that array.
     */
    private short[] spriteIds = new short[11];
    private ByteStringBuilder[] sprites = new ByteStringBuilder[11];

    /**
     * The size is fixed at 240 by 304 and all layout is computed against it.
     */
    public ProductScreen() {
        this.screenWidth = 240;
        this.screenHeight = 304;
        // settings entered by key codes outlive the screen
        for (int i = 0; i < ProductScreen.settings.length && !ProductScreen.settingsChanged; ++i) {
            ProductScreen.settings[i] = -1;
        }
    }

    /**
     * Subclasses return the image for a product name, or for "LOG" on a LOG slot; a null result
     * makes the page show mainSprite as text in place of the image.
     */
    public abstract Image loadImage(final String name);

    /**
     * Requires parseData, for the names and ids, and setResources, for the fonts. productSlots
     * must hold at least one entry, because selectProduct(0) reads its first element; isEnabled
     * reports false when no known product is listed.
     */
    public final void init() {
        if (this.productSlots == null || ProductScreen.settingsChanged) {
            this.loadConfig();
        }
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = Backdrop.loadText(this.spriteIds[i], null);
        }
        this.productIndex = 0;
        this.ready = true;
        this.screenState = 0;
        // selectProduct also computes the layout of the product page.
        this.selectProduct(0);
        Backdrop.setFont(this.resources[0]);
        // The title and hint texts are wrapped once here because they do not change with the
        // product.
        this.titleLayout = Backdrop.wrapText(this.sprites[0], this.screenWidth - 10);
        this.hintLayout = Backdrop.wrapText(this.sprites[4], this.screenWidth - 10);
    }

    /**
     * Acts on the key bits gathered since the last call and then clears them, so each press is
     * handled once even if several arrive between calls. Within each state the first matching
     * branch wins.
     */
    public final void handleKeys() {
        switch (this.screenState) {
        case 0: {
            // Bit 0x4 comes from key -3 or digit 4. Moving back from slot 0 wraps to the last
            // slot: with three slots the index goes 0, 2, 1, 0.
            if ((this.keyState & 0x804) != 0x0 && this.productSlots.length > 0) {
                if (--this.productIndex < 0) {
                    this.productIndex = this.productSlots.length - 1;
                }
                this.selectProduct(this.productIndex);
                break;
            }
            if ((this.keyState & 0x2008) != 0x0 && this.productSlots.length > 0) {
                // Moving forward wraps by modulo, so with three slots index 2 goes to 0.
                this.productIndex = (this.productIndex + 1) % this.productSlots.length;
                this.selectProduct(this.productIndex);
                break;
            }
            // Bits 0x1 and 0x2 (keys -1 and -2, digits 2 and 8) toggle focus between the two
            // buttons, but only when both are shown.
            if (((this.keyState & 0x201) != 0x0 || (this.keyState & 0x8002) != 0x0) && this.productSlots.length > 0 && this.showBuy && this.showCategory) {
                if (this.focusArea == 1) {
                    this.focusArea = 0;
                    break;
                }
                this.focusArea = 1;
                break;
            }
            else {
                // Bit 0x40 (key -7 or -8) leaves the page; isReady then reports false.
                if ((this.keyState & 0x80040) != 0x0) {
                    this.ready = false;
                    break;
                }
                // Bit 0x10 or 0x20 activates the focused button. With focus 2 nothing happens.
                if ((this.keyState & 0x1030) != 0x0) {
                    if (this.focusArea == 0) {
                        this.targetUrl = this.buyUris[this.productIndex];
                        this.rightLabel = this.sprites[8];
                        this.leftLabel = this.sprites[7];
                        this.screenState = 1;
                        break;
                    }
                    if (this.focusArea == 1) {
                        // Static mode, and wapstatic mode without a category URI for this slot,
                        // have no link to open, so the text-only page is shown instead of the
                        // confirmation.
                        if (this.implMode == 1 || (this.implMode == 3 && (this.catUris[this.productIndex] == null || this.catUris[this.productIndex].compareTo("") == 0))) {
                            this.leftLabel = null;
                            this.rightLabel = this.sprites[6];
                            this.screenState = 2;
                            break;
                        }
                        this.rightLabel = this.sprites[8];
                        this.leftLabel = this.sprites[7];
                        this.targetUrl = this.catUris[this.productIndex];
                        this.screenState = 1;
                        break;
                    }
                    else {
                        break;
                    }
                }
                else {
                    break;
                }
            }
        }
        case 1: {
            if ((this.keyState & 0x80040) != 0x0) {
                this.leftLabel = this.sprites[5];
                this.rightLabel = this.sprites[6];
                this.screenState = 0;
                break;
            }
            // Only bit 0x20 (key -6) confirms. The URL is requested and the MIDlet then ends;
            // failures of either call are ignored, so the second call still runs.
            if ((this.keyState & 0x20) != 0x0) {
                final String url = this.targetUrl;
                try {
                    this.midlet.platformRequest(url);
                }
                catch (Exception ex) {}
                try {
                    this.midlet.notifyDestroyed();
                }
                catch (Exception ex) {}
                break;
            }
            break;
        }
        case 2: {
            if ((this.keyState & 0x80040) != 0x0) {
                this.leftLabel = this.sprites[5];
                this.rightLabel = this.sprites[6];
                this.screenState = 0;
                break;
            }
            break;
        }
        }
        this.keyState = 0;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final void paint(final Graphics graphics) {
        // The caller's color is saved first because paintBackground overwrites it; later drawing
        // restores it after each colored fill.
        this.savedColor = graphics.getColor();
        this.paintBackground(graphics);
        Backdrop.setGraphics(graphics);
        graphics.setColor(this.savedColor);
        switch (this.screenState) {
        case 0: {
            --this.arrowOffset;
            if (this.arrowOffset < 0) {
                this.arrowOffset = 6;
            }
            // showStatusBar was decided by the layout, which sets it only when enough room
            // remained above the image.
            if (this.showStatusBar) {
                graphics.setColor(19855);
                Backdrop.setFont(this.resources[4]);
                graphics.fillRect(0, 0, this.screenWidth, this.bottomBarHeight);
                graphics.setColor(this.savedColor);
                Backdrop.drawText(this.sprites[9], this.screenWidth >> 1, 1, Backdrop.HCENTER | Backdrop.TOP);
            }
            if (this.productImage != null) {
                graphics.drawImage(this.productImage, this.screenWidth >> 1, this.imageY, Backdrop.HCENTER | Backdrop.TOP);
                if (this.productSlots.length > 1) {
                    // With an image, each arrow sits at half the side margin. On a 240-pixel
                    // screen with a 120-pixel image the margin is 60, which puts the left arrow at
                    // x 26 and the right one at 214.
                    this.drawLeftArrow(graphics, (this.screenWidth - this.productImage.getWidth() >> 2) - 4, this.imageCenterY);
                    this.drawRightArrow(graphics, this.screenWidth - (this.screenWidth - this.productImage.getWidth() >> 2) + 4, this.imageCenterY);
                }
                Backdrop.setFont(this.resources[0]);
                // labelLayout[0] is passed as the number of lines; the same value sets the label
                // height in the layout.
                Backdrop.drawWrappedText(this.topSprite, this.labelLayout, 1, this.labelLayout[0], this.screenWidth >> 1, this.labelY, Backdrop.HCENTER | Backdrop.TOP);
            }
            else {
                // Without an image, mainSprite is drawn as one text line in the image's place and
                // the arrows move to the screen edges.
                Backdrop.setFont(this.resources[0]);
                Backdrop.drawText(this.mainSprite, this.screenWidth >> 1, this.imageY, Backdrop.HCENTER | Backdrop.TOP);
                Backdrop.drawWrappedText(this.topSprite, this.labelLayout, 1, this.labelLayout[0], this.screenWidth >> 1, this.labelY, Backdrop.HCENTER | Backdrop.TOP);
                if (this.productSlots.length > 1) {
                    this.drawLeftArrow(graphics, 1, this.imageCenterY);
                    this.drawRightArrow(graphics, this.screenWidth - 1, this.imageCenterY);
                }
            }
            if (this.showBuy) {
                this.drawButton(graphics, this.buyY, this.buttonWidth, this.sprites[10], this.focusArea == 0);
            }
            if (this.showCategory) {
                // The category button shows buySprite, the text loaded from buyImageIds; the buy
                // button always shows sprites[10].
                this.drawButton(graphics, this.catY, this.buttonWidth, this.buySprite, this.focusArea == 1);
                break;
            }
            break;
        }
        case 1: {
            Backdrop.setFont(this.resources[0]);
            // States 1 and 2 center a wrapped text vertically in the area above the command
            // labels; for height 304 and a 16-pixel command line the center is at 144.
            Backdrop.drawWrappedText(this.sprites[4], this.hintLayout, 1, this.hintLayout[0], this.screenWidth >> 1, this.screenHeight - this.bottomBarTextHeight >> 1, Backdrop.HCENTER | Backdrop.VCENTER);
            break;
        }
        case 2: {
            Backdrop.setFont(this.resources[0]);
            Backdrop.drawWrappedText(this.sprites[0], this.titleLayout, 1, this.titleLayout[0], this.screenWidth >> 1, this.screenHeight - this.bottomBarTextHeight >> 1, Backdrop.HCENTER | Backdrop.VCENTER);
            break;
        }
        }
        // Command labels sit in the two bottom corners; their text comes from whichever sprites
        // handleKeys or selectProduct last chose.
        if (this.showCommands) {
            Backdrop.setFont(this.resources[3]);
            if (this.leftLabel != null) {
                Backdrop.drawText(this.leftLabel, 2, this.screenHeight + Backdrop.getLineSpacing() - 2, Backdrop.LEFT | Backdrop.BOTTOM);
            }
            if (this.rightLabel != null) {
                Backdrop.drawText(this.rightLabel, this.screenWidth - 2, this.screenHeight + Backdrop.getLineSpacing() - 2, Backdrop.RIGHT | Backdrop.BOTTOM);
            }
        }
    }

    public final void setResources(final Object[] resources) {
        this.resources = resources;
    }

    /**
     * While ready, maps key codes to bits in keyState and returns 0. Codes -1 to -6 give bits 0x1
     * to 0x20, and -7 or -8 give 0x40; digits 2, 8, 4, 6 and 5 give the same bits as -1 to -5, and
     * other keys add nothing. While not ready, digits feed the code reader instead, and the method
     * returns 1 when a code or its value digit was consumed.
     */
    public final byte consumeKey(final int keyCode) {
        if (this.ready) {
            int keyState = this.keyState;
            int bit;
            if (keyCode == -1) {
                bit = 0x1;
            }
            else if (keyCode == -2) {
                bit = 0x2;
            }
            else if (keyCode == -3) {
                bit = 0x4;
            }
            else if (keyCode == -4) {
                bit = 0x8;
            }
            else if (keyCode == -5) {
                bit = 0x10;
            }
            else if (keyCode == -6) {
                bit = 0x20;
            }
            else if (keyCode == -7 || keyCode == -8) {
                bit = 0x40;
            }
            else {
                final byte digit = toDigit(keyCode);
                if (digit != -1) {
                    if (digit == 5) {
                        bit = 16;
                    }
                    else if (digit == 2) {
                        bit = 1;
                    }
                    else if (digit == 8) {
                        bit = 2;
                    }
                    else if (digit == 4) {
                        bit = 4;
                    }
                    else if (digit == 6) {
                        bit = 8;
                    }
                    else {
                        bit = 0;
                    }
                }
                else {
                    bit = 0;
                }
            }
            // Bits accumulate with OR, so two presses of one key before handleKeys count as one.
            this.keyState = (keyState | bit);
        }
        else {
            // while the screen is not shown, digit sequences act as codes that change the settings
            final byte digit = toDigit(keyCode);
            if (digit == -1) {
                this.codeBuffer = 0;
                this.codeState = 0;
            }
            else if (this.codeState == 0) {
                // Each digit enters as digit plus one, so digit 0 still leaves a non-zero nibble;
                // the short keeps only the last four.
                this.codeBuffer <<= 4;
                this.codeBuffer |= (short)(digit + 1);
                // A match against one of these fixed values chooses which settings slot the next
                // digit writes, or, for one value, sets the rotation flag at once. On a slot match
                // the buffer is not cleared until the following digit.
                if (this.codeBuffer == -26472) {
                    this.codeSlot = 3;
                    this.codeState = 1;
                }
                else if (this.codeBuffer == -26461) {
                    ProductScreen.settings[4] = 1;
                    ProductScreen.settingsChanged = true;
                    this.codeBuffer = 0;
                    return 1;
                }
                else if (this.codeBuffer == -26475) {
                    this.codeSlot = 0;
                    this.codeState = 1;
                }
                else if (this.codeBuffer == -26473) {
                    this.codeSlot = 1;
                    this.codeState = 1;
                }
                else if (this.codeBuffer == -26476) {
                    this.codeSlot = 2;
                    this.codeState = 1;
                }
            }
            else if (this.codeState == 1) {
                // Slot 0 accepts 0 to 3, slots 1 and 2 accept 0 to 2, and slot 3 takes any digit.
                // An out-of-range digit is dropped, but the code still ends and the digit counts
                // as consumed.
                boolean invalid = false;
                if (this.codeSlot == 0) {
                    invalid = (digit < 0 || digit > 3);
                }
                else if (this.codeSlot == 2 || this.codeSlot == 1) {
                    invalid = (digit < 0 || digit > 2);
                }
                if (!invalid) {
                    ProductScreen.settings[this.codeSlot] = digit;
                    ProductScreen.settingsChanged = true;
                }
                this.codeState = 0;
                this.codeBuffer = 0;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Byte 1 is the product count n and byte 0 is skipped. Then come n names, each a length byte
     * followed by that many bytes, then three tables of n shorts each (main, buy and top ids),
     * then the 11 text ids. For n = 3 with the tables starting at offset o, buy ids start at o +
     * 6, top ids at o + 12 and text ids at o + 18.
     */
    public final void parseData(final byte[] data) {
        int offset = 1 + 1;
        final int length = data[1];
        this.productNames = new String[length];
        this.mainImageIds = new short[length];
        this.buyImageIds = new short[length];
        this.topImageIds = new short[length];
        for (int i = 0; i < length; ++i) {
            final int nameLength = data[offset++];
            // The name bytes are decoded with the platform default charset.
            this.productNames[i] = new String(data, offset, nameLength);
            offset += nameLength;
        }
        // the three id tables follow one after another
        final int buyTableOffset = length << 1;
        final int topTableOffset = length << 2;
        for (int j = 0; j < length; ++j) {
            this.mainImageIds[j] = Backdrop.readShort(data, offset);
            this.buyImageIds[j] = Backdrop.readShort(data, offset + buyTableOffset);
            this.topImageIds[j] = Backdrop.readShort(data, offset + topTableOffset);
            offset += 2;
        }
        // After the loop, offset has moved past the main table, so adding the top-table distance
        // lands just past the top table.
        int spriteOffset = offset + topTableOffset;
        for (int k = 0; k < this.sprites.length; ++k) {
            this.spriteIds[k] = Backdrop.readShort(data, spriteOffset);
            spriteOffset += 2;
        }
    }

    /**
     * Loads the configuration on the first call. While settingsChanged is set, every call loads it
     * again so that new codes take effect.
     */
    public final boolean isEnabled() {
        if (this.productSlots == null || ProductScreen.settingsChanged) {
            this.loadConfig();
        }
        return this.implMode != 0;
    }

    /**
     * Sets the clip to the screen and fills it in one color; subclasses may override this to draw
     * their own background.
     */
    protected void paintBackground(final Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Makes two passes over MG_PRODUCTS: the first counts entries that are LOG or match a name
     * from parseData, and the second fills one slot per such entry, in list order. Any early
     * return leaves implMode 0 and the slot arrays unchanged. productNames must already be set by
     * parseData whenever a non-LOG entry is listed.
     */
    private void loadConfig() {
        this.midlet = Backdrop.midlet;
        final String impl = this.readProperty("MG_Impl");
        if (impl == null) {
            this.implMode = 0;
            return;
        }
        // The mode name is lowercased before comparison; an unknown name disables the page.
        final String mode = impl.toLowerCase();
        if (mode.equals("static")) {
            this.implMode = 1;
        }
        else if (mode.equals("wap")) {
            this.implMode = 2;
        }
        else if (mode.equals("wapstatic")) {
            this.implMode = 3;
        }
        else {
            this.implMode = 0;
            return;
        }
        final String products = this.readProperty("MG_PRODUCTS");
        if (products == null || products.length() == 0) {
            this.implMode = 0;
            return;
        }
        // count the listed products that are known
        int count = 0;
        int comma = -1;
        String token;
        do {
            // Entries are split on commas without trimming, so spaces around a name stop it from
            // matching. For "A,LOG,X" with only A known, the count is 2.
            final int nextComma = products.indexOf(',', comma + 1);
            if (nextComma == -1) {
                token = products.substring(comma + 1);
            }
            else {
                token = products.substring(comma + 1, nextComma);
            }
            comma = nextComma;
            if (!token.equals("LOG")) {
                boolean found = false;
                for (int i = 0; i < this.productNames.length; ++i) {
                    if (this.productNames[i].equals(token)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    ++count;
                }
            }
            else {
                ++count;
            }
        } while (comma != -1);
        // Zero entries disable the page; the arrays below are then created empty.
        if (count == 0) {
            this.implMode = 0;
        }
        this.productSlots = new int[count];
        this.buyUris = new String[count];
        this.catUris = new String[count];
        int slotComma = -1;
        // j only advances past a slot that was filled, so the loop keeps reading tokens until
        // every counted slot holds a known product or LOG.
        for (int j = 0; j < this.productSlots.length; ++j) {
            final int nextComma = products.indexOf(',', slotComma + 1);
            if (nextComma == -1) {
                token = products.substring(slotComma + 1);
            }
            else {
                token = products.substring(slotComma + 1, nextComma);
            }
            slotComma = nextComma;
            if (!token.equals("LOG")) {
                this.productSlots[j] = -2;
                this.buyUris[j] = null;
                this.catUris[j] = null;
                int k = 0;
                while (k < this.productNames.length) {
                    if (this.productNames[k].equals(token)) {
                        this.productSlots[j] = k;
                        // URIs are looked up per product name, for example MG_BUYURI_A and
                        // MG_CATURI_A, and trimmed when present; a missing property leaves null.
                        this.buyUris[j] = this.readProperty(new StringBuffer().append("MG_BUYURI_").append(token).toString());
                        this.catUris[j] = this.readProperty(new StringBuffer().append("MG_CATURI_").append(token).toString());
                        if (this.buyUris[j] != null) {
                            this.buyUris[j] = this.buyUris[j].trim();
                        }
                        if (this.catUris[j] != null) {
                            this.catUris[j] = this.catUris[j].trim();
                            break;
                        }
                        break;
                    }
                    else {
                        ++k;
                    }
                }
                // unknown product: reuse this slot for the next entry
                if (this.productSlots[j] == -2) {
                    --j;
                }
            }
            else {
                // A LOG slot never has a buy URI; its category URI comes from MG_CATURI_LOG.
                this.productSlots[j] = -1;
                this.buyUris[j] = null;
                this.catUris[j] = this.readProperty("MG_CATURI_LOG");
                if (this.catUris[j] != null) {
                    this.catUris[j] = this.catUris[j].trim();
                }
            }
        }
    }

    private String readProperty(final String key) {
        // settings entered by key codes override the application properties
        if (ProductScreen.settingsChanged) {
            if (key.startsWith("MG_CATURI_")) {
                if (ProductScreen.settings[1] == 2) {
                    return null;
                }
            }
            else if (key.startsWith("MG_BUYURI_") && ProductScreen.settings[2] == 2) {
                return null;
            }
            // A setting of -1, or any other value outside 0 to 3, falls through to the application
            // property.
            if (key.equals("MG_Impl")) {
                switch (ProductScreen.settings[0]) {
                case 0: {
                    return "off";
                }
                case 1: {
                    return "static";
                }
                case 2: {
                    return "wap";
                }
                case 3: {
                    return "wapstatic";
                }
                default: {
                    break;
                }
                }
            }
            if (key.equals("MG_PRODUCTS")) {
                final String appProperty = this.midlet.getAppProperty(key);
                if (appProperty == null) {
                    return null;
                }
                // A limit of 0 yields an empty list, which loadConfig treats as disabled.
                if (ProductScreen.settings[3] == 0) {
                    return "";
                }
                String products = appProperty.trim();
                if (ProductScreen.settings[3] != -1) {
                    // keep only the first settings[3] entries
                    int end = -1;
                    // The loop stops at the comma that ends entry settings[3], or earlier when the
                    // list runs out. For limit 2 and "A,B,C", end is 3 and the result is "A,B";
                    // with fewer commas than the limit, end becomes -1 and the list stays whole.
                    for (int count = 0; count < ProductScreen.settings[3] && (end = products.indexOf(',', end + 1)) != -1; ++count) {}
                    if (end != -1) {
                        products = products.substring(0, end);
                    }
                }
                if (ProductScreen.settings[4] != -1) {
                    // move the first entry to the end
                    final int index = products.indexOf(',', 0);
                    if (index == -1) {
                        return products;
                    }
                    // For "A,B,C" this gives "B,C,A"; a single entry is returned unchanged.
                    products = new StringBuffer().append(products.substring(index + 1)).append(',').append(products.substring(0, index)).toString();
                }
                return products;
            }
        }
        return this.midlet.getAppProperty(key);
    }

    /**
     * Returns 0 to 9 for the character codes of '0' to '9', and -1 for any other key code.
     */
    private static byte toDigit(final int keyCode) {
        if (keyCode < 48 || keyCode > 57) {
            return -1;
        }
        return (byte)(keyCode - 48);
    }

    /**
     * product is a slot index: URIs are looked up by slot, while names and text ids are looked up
     * through productSlots. The mode decides which buttons show and where focus starts, and the
     * rest recomputes every y position from the bottom of the screen upwards.
     */
    private void selectProduct(final int product) {
        this.selectedProduct = this.productSlots[product];
        if (this.selectedProduct != -1) {
            this.productImage = this.loadImage(this.productNames[this.selectedProduct]);
            this.topSprite = Backdrop.loadText(this.topImageIds[this.selectedProduct], null);
            this.buySprite = Backdrop.loadText(this.buyImageIds[this.selectedProduct], null);
            this.mainSprite = Backdrop.loadText(this.mainImageIds[this.selectedProduct], null);
            switch (this.implMode) {
            case 1: {
                this.showBuy = false;
                this.showCategory = true;
                this.focusArea = 1;
                break;
            }
            case 2: {
                // In wap mode each button is shown only for a non-empty URI; with neither, focus 2
                // leaves no button to activate.
                this.showBuy = (this.buyUris[product] != null && this.buyUris[product].compareTo("") != 0);
                this.showCategory = (this.catUris[product] != null && this.catUris[product].compareTo("") != 0);
                if (this.showBuy) {
                    this.focusArea = 0;
                    break;
                }
                if (this.showCategory) {
                    this.focusArea = 1;
                    break;
                }
                this.focusArea = 2;
                break;
            }
            // wapstatic always shows the category button; handleKeys falls back to the text-only
            // page when its URI is empty.
            case 3: {
                this.showCategory = true;
                if (this.buyUris[product] != null && this.buyUris[product].compareTo("") != 0) {
                    this.showBuy = true;
                    this.focusArea = 0;
                    break;
                }
                this.showBuy = false;
                this.focusArea = 1;
                break;
            }
            }
        }
        else {
            this.productImage = this.loadImage("LOG");
            this.topSprite = this.sprites[1];
            this.buySprite = this.sprites[2];
            this.mainSprite = this.sprites[3];
            this.showBuy = false;
            // A LOG slot has no buy button; its category button is hidden only in wap mode without
            // a URI.
            if (this.implMode != 2 || (this.catUris[product] != null && this.catUris[product].compareTo("") != 0)) {
                this.showCategory = true;
                this.focusArea = 1;
            }
            else {
                this.showCategory = false;
                this.focusArea = 2;
            }
        }
        // The left command label appears only when a button can be activated.
        if (this.focusArea != 2) {
            this.leftLabel = this.sprites[5];
        }
        else {
            this.leftLabel = null;
        }
        this.rightLabel = this.sprites[6];
        // lay out the screen from the bottom upwards
        // The buttons start at four fifths of the width (192 on a 240 screen) and grow to fit the
        // widest label plus 6 pixels of padding on each side and room for the marker.
        this.buttonWidth = (this.screenWidth << 2) / 5;
        int y = this.screenHeight;
        this.bottomBarTextHeight = 0;
        if (this.showCommands) {
            Backdrop.setFont(this.resources[3]);
            // bottomBarTextHeight stays 0 when commands are hidden, so the state 1 and 2 text
            // centers on the full height.
            y -= (this.bottomBarTextHeight = Backdrop.getLineHeight() - Backdrop.getLineSpacing());
        }
        y -= 2;
        if (this.showCategory) {
            y -= 5;
            if (this.focusArea == 1) {
                // The focused button is measured with resources[2] and the other with
                // resources[1], as drawButton draws them, so the height reserved here matches.
                Backdrop.setFont(this.resources[2]);
            }
            else {
                Backdrop.setFont(this.resources[1]);
            }
            y -= Backdrop.getLineHeight() - Backdrop.getLineSpacing();
            this.catY = y;
            // The width is 6 pixels of padding on each side, plus the text width, plus one text
            // height of room for the marker.
            final int catWidth = 6 + Backdrop.getTextWidth(this.buySprite) + 6 + Backdrop.getLineHeight() - Backdrop.getLineSpacing();
            if (catWidth > this.buttonWidth) {
                this.buttonWidth = catWidth;
            }
        }
        if (this.showBuy) {
            y -= 5;
            if (this.focusArea == 0) {
                Backdrop.setFont(this.resources[2]);
            }
            else {
                Backdrop.setFont(this.resources[1]);
            }
            y -= Backdrop.getLineHeight() - Backdrop.getLineSpacing();
            this.buyY = y;
            final int buyWidth = 6 + Backdrop.getTextWidth(this.sprites[10]) + 6 + Backdrop.getLineHeight() - Backdrop.getLineSpacing();
            if (buyWidth > this.buttonWidth) {
                this.buttonWidth = buyWidth;
            }
        }
        // With both buttons shown, the buy button moves 2 pixels further up, leaving a gap between
        // them.
        if (this.showCategory && this.showBuy) {
            y -= 2;
            this.buyY = y;
        }
        y -= 2;
        if (this.productImage != null) {
            Backdrop.setFont(this.resources[0]);
            this.labelLayout = Backdrop.wrapText(this.topSprite, this.screenWidth - 2);
            // With an image, the label block is the line count times the line height, minus one
            // spacing. For 2 lines at height 16 and spacing 2 it takes 30 pixels, and the image
            // sits directly above it.
            final int labelY = y - (this.labelLayout[0] * Backdrop.getLineHeight() - Backdrop.getLineSpacing());
            this.labelY = labelY;
            y = labelY - this.productImage.getHeight();
            this.imageY = y;
            this.imageCenterY = y + (this.productImage.getHeight() >> 1);
        }
        else {
            Backdrop.setFont(this.resources[0]);
            // Without an image, one text line takes the image's place and the label wraps to a
            // slightly narrower width.
            this.labelLayout = Backdrop.wrapText(this.topSprite, this.screenWidth - 7);
            final int labelY = y - this.labelLayout[0] * Backdrop.getLineHeight();
            this.labelY = labelY;
            y = labelY - Backdrop.getLineHeight();
            this.imageY = y;
            this.imageCenterY = y + (Backdrop.getLineHeight() - Backdrop.getLineSpacing() >> 1);
        }
        --y;
        Backdrop.setFont(this.resources[4]);
        // The status bar is one text line plus 2 pixels tall; it is shown only when that much
        // space remains above the image.
        this.bottomBarHeight = Backdrop.getLineHeight() - Backdrop.getLineSpacing() + 1 + 1;
        if (y >= this.bottomBarHeight) {
            this.showStatusBar = true;
            y -= this.bottomBarHeight;
        }
        else {
            this.showStatusBar = false;
        }
        // distribute the remaining free space between the elements
        if (y > 0) {
            // Of the spare height y, 30 percent stays above the image, a quarter goes into the gap
            // between image and label and a quarter into the gap between label and buttons; the
            // rest stays below the buttons. For y = 100 the image moves up 70, the label 45 and
            // the buttons 20.
            final int imageShare = y * 3 / 10;
            final int labelShare = y >> 2;
            final int buttonShare = y >> 2;
            this.imageY -= y - imageShare;
            this.imageCenterY -= y - imageShare;
            this.labelY -= y - imageShare - labelShare;
            this.buyY -= y - imageShare - labelShare - buttonShare;
            this.catY -= y - imageShare - labelShare - buttonShare;
        }
    }

    /**
     * Draws a filled triangle pointing left, with its tip at x plus half of arrowOffset and its
     * 17-pixel base 8 pixels to the right, then outlines it in a second color.
     */
    private void drawLeftArrow(final Graphics graphics, final int x, final int y) {
        final int tipX = x + (this.arrowOffset >> 1);
        graphics.setColor(19855);
        for (int i = 0; i <= 8; ++i) {
            graphics.drawLine(tipX + i, y - i, tipX + i, y + i);
        }
        graphics.setColor(7314887);
        graphics.drawLine(tipX, y, tipX + 8, y - 8);
        graphics.drawLine(tipX, y, tipX + 8, y + 8);
        graphics.drawLine(tipX + 8, y - 8, tipX + 8, y + 8);
        graphics.setColor(this.savedColor);
    }

    /**
     * Mirror image of drawLeftArrow: the tip is at x minus half of arrowOffset and the base lies 8
     * pixels to its left.
     */
    private void drawRightArrow(final Graphics graphics, final int x, final int y) {
        final int tipX = x - (this.arrowOffset >> 1);
        graphics.setColor(19855);
        for (int i = 0; i <= 8; ++i) {
            graphics.drawLine(tipX - i, y - i, tipX - i, y + i);
        }
        graphics.setColor(7314887);
        graphics.drawLine(tipX, y, tipX - 8, y - 8);
        graphics.drawLine(tipX, y, tipX - 8, y + 8);
        graphics.drawLine(tipX - 8, y - 8, tipX - 8, y + 8);
        graphics.setColor(this.savedColor);
    }

    /**
     * Draws a horizontally centered box one text line plus 5 pixels tall. A full-size fill in
     * color 0 sits under a body one pixel smaller, which leaves a one-pixel edge at the right and
     * bottom; two lines then run along the top and left inside edges.
     */
    private void drawButton(final Graphics graphics, final int y, final int width, final ByteStringBuilder label, final boolean selected) {
        // a marker is needed when the selected font looks like the normal one
        boolean showMarker = false;
        if (selected) {
            Backdrop.setFont(this.resources[2]);
            if (this.resources[2] == this.resources[1]) {
                showMarker = true;
            }
        }
        else {
            Backdrop.setFont(this.resources[1]);
        }
        final int textHeight = Backdrop.getLineHeight() - Backdrop.getLineSpacing();
        final int height = textHeight + 3 + 2;
        final int left = this.screenWidth - width >> 1;
        graphics.setColor(0);
        graphics.fillRect(left, y, width, height);
        graphics.setColor(19855);
        graphics.fillRect(left, y, width - 1, height - 1);
        graphics.setColor(7314887);
        graphics.drawLine(left + 1, y + 1, left + width - 2, y + 1);
        graphics.drawLine(left + 1, y + 1, left + 1, y + height - 3);
        if (showMarker) {
            graphics.setColor(16777215);
            // The marker is a triangle pointing right that widens toward its left. For text height
            // 12 its tip is 9 pixels from the box's left edge, and it spans 11 pixels at its
            // widest.
            final int markerX = left + (textHeight >> 1) + 3;
            final int markerY = y + (height >> 1);
            final int markerSize = (textHeight >> 1) - 1;
            for (int i = 0; i <= markerSize; ++i) {
                graphics.drawLine(markerX - i, markerY - i, markerX - i, markerY + i);
            }
        }
        graphics.setColor(this.savedColor);
        // The label is centered on the screen, which is also the box's center because the box
        // itself is centered, and sits 2 pixels below the top.
        Backdrop.drawText(label, this.screenWidth >> 1, y + 2, Backdrop.TOP | Backdrop.HCENTER);
    }
}
