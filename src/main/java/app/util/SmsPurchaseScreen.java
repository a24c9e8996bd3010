/*
 * Shows the game's SMS purchase pages and applies what a purchase grants. saveProgress creates the
 * shared QQSMS sender, reads its fee mode and prebuilds one message text per item (0 to 4).
 * startLevel then sets the inherited smsPort and smsText, either from a fee code requested per
 * item or from those prebuilt texts. The prompt, success and failure pages record soft-key presses
 * through setPending, and select applies the item's effect or leaves by changing the GameCanvas
 * state. All SMS fields are static and stay null until saveProgress has run.
 */
package app.util;

import com.qq.sms.QQSMS;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.effect.GameCanvas;
import game.actor.Actor;

public final class SmsPurchaseScreen extends GameEngine
{
    /**
     * Backdrop loaded by onSelect from "/12" and drawn at the origin by every page; it stays null
     * until a load succeeds.
     */
    private Image background = null;
    /**
     * Drawn only by drawTitle, centred on the option block in the bottom-right corner.
     */
    private Image giveUpImage = null;
    private static String smsAddress;
    private static String smsTextZero;
    private static String smsTextFour;
    private static String smsTextThree;
    private static String smsTextTwo;
    private static String smsTextOne;
    /**
     * Read from the sender and embedded in each of the five prebuilt texts.
     */
    private static String term;
    /**
     * Set true only when saveProgress reads fee mode 1. startLevel then requests a fee code per
     * item instead of using the prebuilt texts.
     */
    public static boolean doFeeMode;
    /**
     * Created anew by each saveProgress call; startLevel's fee-mode path calls it.
     */
    public static QQSMS smsSender;
    /**
     * Result of getDoFeeCode: element 0 is the message text and element 1 the address.
     */
    private static String[] feeCodes;
    private static int feeMode;
    /**
     * Counts '|' separators during one drawWrappedText call and is reset to zero before that call
     * returns.
     */
    private static int lineBreaks;
    static {
        // Fee mode stays off until saveProgress reads mode 1.
        SmsPurchaseScreen.doFeeMode = false;
        Font.getFont(0, 0, 8);
    }
    
    public SmsPurchaseScreen() {
        this.background = null;
        this.giveUpImage = null;
        final String[] array = { " ", " " };
        // Inherited record store name; onSelect assigns the same name again before loading images.
        recordStoreName = "SMSSav_FDD";
    }
    
    public static void saveProgress() {
        // Each call replaces the sender, so every value read below comes from the same new
        // instance.
        SmsPurchaseScreen.smsSender = new QQSMS(GameCanvas.midlet);
        SmsPurchaseScreen.term = SmsPurchaseScreen.smsSender.getTerm();
        final String channelFirst = SmsPurchaseScreen.smsSender.getChannelFirst();
        final String channelSecond = SmsPurchaseScreen.smsSender.getChannelSecond();
        final String interChannel = SmsPurchaseScreen.smsSender.getInterChannel();
        final String qq = SmsPurchaseScreen.smsSender.getQQ();
        SmsPurchaseScreen.feeMode = SmsPurchaseScreen.smsSender.getFeeMode();
        // Only modes 0 and 1 change the flag. Any other mode keeps whatever value doFeeMode
        // already had.
        if (SmsPurchaseScreen.feeMode == 0) {
            SmsPurchaseScreen.doFeeMode = false;
        }
        else if (SmsPurchaseScreen.feeMode == 1) {
            SmsPurchaseScreen.doFeeMode = true;
        }
        System.out.println(new StringBuffer().append("DOMode").append(SmsPurchaseScreen.doFeeMode).toString());
        // Element 0 becomes the prefix of every text below, and element 1 becomes the address.
        final String[] requestSMS = SmsPurchaseScreen.smsSender.requestSMS(2);
        SmsPurchaseScreen.smsAddress = new StringBuffer().append("sms://").append(requestSMS[1]).toString();
        // Each text is the requested prefix followed by fixed codes, both channels, the inter
        // channel, term and QQ, then two per-item codes and a closing "Z600". The per-item pairs
        // are "01 01" for item 0, "15 02" for item 1, "03 03" for item 2, "03 04" for item 3 and
        // "02 05" for item 4.
        SmsPurchaseScreen.smsTextZero = new StringBuffer().append(requestSMS[0]).append(" ").append("154").append(" ").append("006").append(" ").append("Z600").append(" ").append(channelFirst).append(" ").append(channelSecond).append(" ").append(interChannel).append(" ").append(SmsPurchaseScreen.term).append(" ").append(qq).append(" ").append("01").append(" ").append("01").append(" ").append("Z600").toString();
        SmsPurchaseScreen.smsTextOne = new StringBuffer().append(requestSMS[0]).append(" ").append("154").append(" ").append("006").append(" ").append("Z600").append(" ").append(channelFirst).append(" ").append(channelSecond).append(" ").append(interChannel).append(" ").append(SmsPurchaseScreen.term).append(" ").append(qq).append(" ").append("15").append(" ").append("02").append(" ").append("Z600").toString();
        SmsPurchaseScreen.smsTextTwo = new StringBuffer().append(requestSMS[0]).append(" ").append("154").append(" ").append("006").append(" ").append("Z600").append(" ").append(channelFirst).append(" ").append(channelSecond).append(" ").append(interChannel).append(" ").append(SmsPurchaseScreen.term).append(" ").append(qq).append(" ").append("03").append(" ").append("03").append(" ").append("Z600").toString();
        SmsPurchaseScreen.smsTextThree = new StringBuffer().append(requestSMS[0]).append(" ").append("154").append(" ").append("006").append(" ").append("Z600").append(" ").append(channelFirst).append(" ").append(channelSecond).append(" ").append(interChannel).append(" ").append(SmsPurchaseScreen.term).append(" ").append(qq).append(" ").append("03").append(" ").append("04").append(" ").append("Z600").toString();
        SmsPurchaseScreen.smsTextFour = new StringBuffer().append(requestSMS[0]).append(" ").append("154").append(" ").append("006").append(" ").append("Z600").append(" ").append(channelFirst).append(" ").append(channelSecond).append(" ").append(interChannel).append(" ").append(SmsPurchaseScreen.term).append(" ").append(qq).append(" ").append("02").append(" ").append("05").append(" ").append("Z600").toString();
    }
    
    @Override
    public final void drawTitle(final Graphics graphics) {
        // The grey fill covers the whole 240x320 screen before the backdrop is drawn, so any area
        // the image leaves uncovered is still cleared.
        graphics.setColor(5395026);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.background, 0, 0, 0);
        // Each item has its own page. All pages share one progress line read from names, attempts
        // and thresholds at selectedIndex: "<name> already sent N, M needed in total".
        if (SmsPurchaseScreen.selectedIndex == 0) {
            graphics.setColor(16777215);
            // With box {0,10,80,220,320} and HCENTER|TOP, each line is centred at x = 10 + 220/2 =
            // 120, starting at y 80.
            drawWrappedText(graphics, new StringBuffer().append(SmsPurchaseScreen.names[SmsPurchaseScreen.selectedIndex]).append("已发送").append(SmsPurchaseScreen.attempts[SmsPurchaseScreen.selectedIndex]).append("条，共需发送").append(SmsPurchaseScreen.thresholds[SmsPurchaseScreen.selectedIndex]).append("条").toString(), 0, new int[] { 0, 10, 80, 220, 320 }, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(16777215);
            graphics.drawString("正版激活", 120, 3, Graphics.HCENTER | Graphics.TOP);
            // A soft key only records a pending code, -6 or -7. select tests for -6 when it
            // decides what to do with item 0.
            if (GameCanvas.isPressed(65536)) {
                setPending(-6);
            }
            else if (GameCanvas.isPressed(131072)) {
                setPending(-7);
            }
        }
        else if (SmsPurchaseScreen.selectedIndex == 3) {
            graphics.setColor(16777215);
            graphics.drawString("绝杀暗器", 120, 7, Graphics.HCENTER | Graphics.TOP);
            // The icon index differs per item: 2 for item 3, 1 for item 2 and 0 for item 1. Items
            // 0 and 4 draw no icon.
            graphics.drawImage(GameCanvas.menuImages[2], 100, 35, 0);
            graphics.setColor(16777215);
            graphics.setClip(0, 0, 240, 320);
            drawWrappedText(graphics, new StringBuffer().append(SmsPurchaseScreen.names[SmsPurchaseScreen.selectedIndex]).append("已发送").append(SmsPurchaseScreen.attempts[SmsPurchaseScreen.selectedIndex]).append("条，共需发送").append(SmsPurchaseScreen.thresholds[SmsPurchaseScreen.selectedIndex]).append("条").toString(), 10, new int[] { 0, 10, 70, 220, 320 }, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 240, 320);
            if (GameCanvas.isPressed(65536)) {
                setPending(-6);
            }
            else if (GameCanvas.isPressed(131072)) {
                setPending(-7);
            }
        }
        else if (SmsPurchaseScreen.selectedIndex == 2) {
            graphics.setColor(16777215);
            graphics.drawString("无限飞雷", 120, 7, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(GameCanvas.menuImages[1], 100, 35, 0);
            graphics.setColor(16777215);
            drawWrappedText(graphics, new StringBuffer().append(SmsPurchaseScreen.names[SmsPurchaseScreen.selectedIndex]).append("已发送").append(SmsPurchaseScreen.attempts[SmsPurchaseScreen.selectedIndex]).append("条，共需发送").append(SmsPurchaseScreen.thresholds[SmsPurchaseScreen.selectedIndex]).append("条").toString(), 0, new int[] { 0, 10, 80, 220, 320 }, Graphics.HCENTER | Graphics.TOP);
            if (GameCanvas.isPressed(65536)) {
                setPending(-6);
            }
            else if (GameCanvas.isPressed(131072)) {
                setPending(-7);
            }
        }
        else if (SmsPurchaseScreen.selectedIndex == 1) {
            graphics.setColor(16777215);
            graphics.drawString("铁布衫", 120, 7, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(GameCanvas.menuImages[0], 100, 35, 0);
            graphics.setColor(16777215);
            // Item 1's progress text starts lower, at y 90, below its icon.
            drawWrappedText(graphics, new StringBuffer().append(SmsPurchaseScreen.names[SmsPurchaseScreen.selectedIndex]).append("已发送").append(SmsPurchaseScreen.attempts[SmsPurchaseScreen.selectedIndex]).append("条，共需发送").append(SmsPurchaseScreen.thresholds[SmsPurchaseScreen.selectedIndex]).append("条").toString(), 0, new int[] { 0, 10, 90, 220, 320 }, Graphics.HCENTER | Graphics.TOP);
            if (GameCanvas.isPressed(65536)) {
                setPending(-6);
            }
            else if (GameCanvas.isPressed(131072)) {
                setPending(-7);
            }
        }
        else if (SmsPurchaseScreen.selectedIndex == 4) {
            graphics.setColor(16777215);
            graphics.drawString("原地复活", 120, 7, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(16777215);
            drawWrappedText(graphics, new StringBuffer().append(SmsPurchaseScreen.names[SmsPurchaseScreen.selectedIndex]).append("已发送").append(SmsPurchaseScreen.attempts[SmsPurchaseScreen.selectedIndex]).append("条，共需发送").append(SmsPurchaseScreen.thresholds[SmsPurchaseScreen.selectedIndex]).append("条").toString(), 0, new int[] { 0, 10, 80, 220, 320 }, Graphics.HCENTER | Graphics.TOP);
            if (GameCanvas.isPressed(65536)) {
                setPending(-6);
            }
            else if (GameCanvas.isPressed(131072)) {
                setPending(-7);
            }
        }
        // The bottom bar is drawn with its first block enabled. The give-up label is then centred
        // on the option block, 13 px below the block's centre.
        GameCanvas.drawOptionBlocks(graphics, true, false);
        graphics.drawImage(GameCanvas.optionBlock, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawImage(this.giveUpImage, 240 - GameCanvas.optionBlock.getWidth() / 2, 320 - GameCanvas.optionBlock.getHeight() / 2 + 13, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    @Override
    public final void drawLoading(final Graphics graphics) {
        graphics.setColor(5395026);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.background, 0, 0, 0);
        graphics.setColor(21, 222, 238);
        // Purchase-complete notice ("bought and saved, press any key"); either soft key records
        // its code.
        graphics.drawString("已经购买成功,存档完毕!按任意键继续!", 120, 160, Graphics.HCENTER | Graphics.TOP);
        if (GameCanvas.isPressed(65536)) {
            setPending(-6);
        }
        else if (GameCanvas.isPressed(131072)) {
            setPending(-7);
        }
    }
    
    @Override
    public final void drawResult(final Graphics graphics) {
        graphics.setColor(5395026);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.background, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        // Each '|' starts a new line, so the "||" after the first sentence leaves an empty line
        // before the numbered list of possible causes.
        drawWrappedText(graphics, "发送失败，请按键返回||1.短信发送权限是否禁用了|2.是否从正版渠道中获得该游戏|3.是否在手机上运行该游戏|4.也许是网路原因请稍候再试", 0, new int[] { 0, 10, 40, 220, 320 }, Graphics.TOP | Graphics.LEFT);
        // Only the second option block is shown, and only the -7 key is accepted on this page.
        GameCanvas.drawOptionBlocks(GameCanvas.graphics, false, true);
        if (GameCanvas.isPressed(131072)) {
            setPending(-7);
        }
    }
    
    @Override
    public final void drawSelect(final Graphics graphics) {
        graphics.setColor(5395026);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.background, 0, 0, 0);
        graphics.drawImage(GameCanvas.images[0], 120, 180, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setColor(16777215);
        graphics.drawString("请按左软键返回！", 120, 160, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(16777215);
        graphics.drawString("发送成功", 120, 7, Graphics.HCENTER | Graphics.TOP);
        // The success text is left-aligned from (10, 40). Only the -6 key is accepted below.
        drawWrappedText(graphics, "信息发送成功！|游戏已保存。|感谢您对《宿命飞刀斩红颜》|的支持，祝您游戏愉快！", 0, new int[] { 0, 10, 40, 220, 320 }, Graphics.TOP | Graphics.LEFT);
        GameCanvas.drawOptionBlocks(GameCanvas.graphics, true, false);
        if (GameCanvas.isPressed(65536)) {
            setPending(-6);
        }
    }
    
    @Override
    public final void drawEnd(final Graphics graphics) {
        graphics.setColor(5395026);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.background, 0, 0, 0);
        graphics.setColor(21, 222, 238);
        // This page only draws; it records no key presses.
        graphics.drawString("确定退出正版激活返回主菜单?", 120, 300, Graphics.HCENTER | Graphics.BOTTOM);
    }
    
    @Override
    public final void drawMap(final Graphics graphics) {
        graphics.setColor(5395026);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.background, 0, 0, 0);
        graphics.setColor(16777215);
        graphics.drawString("发送信息", 120, 7, Graphics.HCENTER | Graphics.TOP);
        // The sending notice is drawn without any key handling, so nothing can be pressed while
        // sending.
        graphics.drawString("正在发送中，请稍候...", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
    }
    
    @Override
    public final void onSelect(final byte item) {
        SmsPurchaseScreen.recordStoreName = "SMSSav_FDD";
        try {
            switch (item) {
                case 0: {
                    Image.createImage("/all_logo.png");
                    break;
                }
                default: {
                    break;
                }
            }
            // Both loads share one try block. If the backdrop fails, the give-up image is not
            // attempted, and both fields keep their earlier values.
            this.background = Image.createImage("/12");
            this.giveUpImage = Image.createImage("/give_up.png");
        }
        catch (IOException ex) {
            // A load failure is only printed; the draw methods still use whatever the fields hold.
            ex.printStackTrace();
        }
    }
    
    @Override
    public final void select(final int item, final boolean bought) {
        // A purchased item applies its effect and returns. Otherwise the code below leaves the
        // page without changing any stats.
        if (bought) {
            switch (item) {
                case 0: {
                    // Item 0 acts only once -6 is pending. It advances levelIndex before switching
                    // to state 12.
                    if (GameEngine.isPending(-6)) {
                        // activated where level 1's closing dialog ended: on to level 2, as that dialog's end does
                        GameCanvas.levelIndex++;
                        GameCanvas.changeState(12);
                        break;
                    }
                    break;
                }
                case 1: {
                    // Items 1 to 4 act only when key 1048576 or 65536 is pressed in this call; a
                    // call without either key changes nothing.
                    if (GameCanvas.isPressed(1048576) || GameCanvas.isPressed(65536)) {
                        GameCanvas.changeState(23);
                        // The player's action and state are reset to 0, and stats[0] is refilled
                        // from stats[1] after lives are set to 3.
                        Actor.player.setAction(0);
                        Actor.player.state = 0;
                        final short value = SmsPurchaseScreen.completions[1];
                        Actor.lives = 3;
                        Actor.player.stats[0] = Actor.player.stats[1];
                        break;
                    }
                    break;
                }
                case 2: {
                    if (GameCanvas.isPressed(1048576) || GameCanvas.isPressed(65536)) {
                        // Ammo is topped up to 99 before returning to state 23.
                        Actor.ammo = 99;
                        GameCanvas.changeState(23);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (GameCanvas.isPressed(1048576) || GameCanvas.isPressed(65536)) {
                        // Tokens are set to 99; items 2 and 3 differ only in the field they fill.
                        Actor.tokens = 99;
                        GameCanvas.changeState(23);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (GameCanvas.isPressed(1048576) || GameCanvas.isPressed(65536)) {
                        // Item 4 goes to state 15 instead of 23. It gives 3 lives only when
                        // completions[1] is positive (otherwise 1), refills stats[0] and sets
                        // cooldownTicks to 4000.
                        GameCanvas.changeState(15);
                        Actor.player.setAction(0);
                        Actor.player.state = 0;
                        Actor.lives = ((SmsPurchaseScreen.completions[1] > 0) ? 3 : 1);
                        Actor.player.stats[0] = Actor.player.stats[1];
                        Actor.cooldownTicks = 4000;
                        break;
                    }
                    break;
                }
            }
            return;
        }
        switch (item) {
            case 0: {
                // From state 32, item 0 returns to state 3 only when -6 is pending. Otherwise the
                // page's own state becomes 4 and GameCanvas stays in 32.
                if (GameCanvas.state == 32) {
                    if (GameEngine.isPending(-6)) {
                        GameCanvas.changeState(3);
                        break;
                    }
                    SmsPurchaseScreen.state = 4;
                    break;
                }
                else {
                    GameCanvas.changeState(3);
                    break;
                }
            }
            case 1:
            case 2:
            case 3: {
                // Declining items 1 to 3 simply returns to state 23.
                GameCanvas.changeState(23);
                break;
            }
            case 4: {
                // Declining item 4 creates two actors at fixed coordinates, stores them as
                // lastTarget and previousTarget, then switches to state 105.
                Actor.lastTarget = Actor.create(15, 16, 30720, 56320, false);
                Actor.previousTarget = Actor.create(85, 2, 30720, 23040, false);
                GameCanvas.changeState(105);
                break;
            }
        }
    }
    
    @Override
    public final void refresh() {
        // Items 3, 2 and 1 map to the same fields as in select. When canRetry reports false for an
        // item, its value is reapplied: tokens 99, ammo 99, and lives 6 rather than select's 3.
        if (!this.canRetry(3)) {
            Actor.tokens = 99;
        }
        if (!this.canRetry(2)) {
            Actor.ammo = 99;
        }
        if (!this.canRetry(1)) {
            Actor.lives = 6;
        }
    }
    
    @Override
    public final void startLevel(final int item) {
        if (SmsPurchaseScreen.doFeeMode) {
            switch (item) {
                case 0: {
                    // The first argument of getDoFeeCode depends on the item (0→1, 1→3, 2 and 3→2,
                    // 4→4); the second is always 154.
                    SmsPurchaseScreen.feeCodes = SmsPurchaseScreen.smsSender.getDoFeeCode(1, 154);
                    break;
                }
                case 1: {
                    SmsPurchaseScreen.feeCodes = SmsPurchaseScreen.smsSender.getDoFeeCode(3, 154);
                    break;
                }
                case 2: {
                    SmsPurchaseScreen.feeCodes = SmsPurchaseScreen.smsSender.getDoFeeCode(2, 154);
                    break;
                }
                case 3: {
                    SmsPurchaseScreen.feeCodes = SmsPurchaseScreen.smsSender.getDoFeeCode(2, 154);
                    break;
                }
                case 4: {
                    SmsPurchaseScreen.feeCodes = SmsPurchaseScreen.smsSender.getDoFeeCode(4, 154);
                    break;
                }
            }
            // An item outside 0 to 4 leaves feeCodes as the previous call set it.
            this.smsPort = new StringBuffer().append("sms://").append(SmsPurchaseScreen.feeCodes[1]).toString();
            this.smsText = SmsPurchaseScreen.feeCodes[0];
            System.out.println(new StringBuffer().append(this.smsPort).append(this.smsText).toString());
        }
        else {
            // Without fee mode, the text prebuilt by saveProgress is used. An item outside 0 to 4
            // keeps the previous smsText.
            switch (item) {
                case 0: {
                    this.smsText = SmsPurchaseScreen.smsTextZero;
                    break;
                }
                case 1: {
                    this.smsText = SmsPurchaseScreen.smsTextOne;
                    break;
                }
                case 2: {
                    this.smsText = SmsPurchaseScreen.smsTextTwo;
                    break;
                }
                case 3: {
                    this.smsText = SmsPurchaseScreen.smsTextThree;
                    break;
                }
                case 4: {
                    this.smsText = SmsPurchaseScreen.smsTextFour;
                    break;
                }
            }
            // The same address from requestSMS serves every item.
            this.smsPort = SmsPurchaseScreen.smsAddress;
        }
    }
    
    // Draws text split at '|' and wrapped at box[3] pixels; returns the estimated text height.
    private static int drawWrappedText(final Graphics graphics, final String text, final int yOffset, final int[] box, final int anchor) {
        int lineStart = 0;
        int lineWidth = 0;
        // Only box[1] (x), box[2] (first line y) and box[3] (wrap width) are read; box[0] and
        // box[4] are ignored.
        int x = box[1];
        int y = box[2];
        final int maxWidth = box[3];
        String line = null;
        for (int i = 0; i < text.length(); ++i) {
            // Each character's width is added before the checks, so the character that crosses
            // maxWidth is the one that triggers the wrap.
            lineWidth += graphics.getFont().charWidth(text.charAt(i));
            // The '|' itself is excluded from the line and counted as a break. "||" therefore
            // yields an empty line that still advances y.
            if (text.charAt(i) == '|') {
                ++SmsPurchaseScreen.lineBreaks;
                line = text.substring(lineStart, i);
                lineStart = i + 1;
                lineWidth = 0;
            }
            else if (lineWidth > maxWidth) {
                --i;
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            }
            else if (i == text.length() - 1) {
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
            }
            if (line != null) {
                // Only these two anchors draw text. Any other anchor draws nothing, but y still
                // advances.
                switch (anchor) {
                    case Graphics.HCENTER | Graphics.TOP: {
                        graphics.setColor(16777215);
                        // Centring uses the box middle, for example 10 + 220/2 = 120.
                        x = box[1] + box[3] / 2;
                        graphics.drawString(line, x, y + yOffset, anchor);
                        break;
                    }
                    case Graphics.TOP | Graphics.LEFT: {
                        graphics.setColor(16777215);
                        graphics.drawString(line, x, y + yOffset, anchor);
                        break;
                    }
                }
                // Line pitch is the font height plus 2 px.
                y += graphics.getFont().getHeight() + 2;
                line = null;
            }
        }
        // This estimate is used only when no '|' was seen. For example, 40 characters with a 16 px
        // font in width 220 give 640 / 220 = 2.
        final int estimatedLines = text.length() * graphics.getFont().getHeight() / box[3];
        int lineBreaks;
        if (SmsPurchaseScreen.lineBreaks != 0) {
            lineBreaks = SmsPurchaseScreen.lineBreaks;
        }
        else {
            lineBreaks = estimatedLines;
        }
        // The static counter is cleared so the next call starts from zero. The result is (breaks +
        // 1) × font height; three '|' give 4 × height, without the 2 px spacing. No caller here
        // uses the returned value.
        SmsPurchaseScreen.lineBreaks = 0;
        return (lineBreaks + 1) * graphics.getFont().getHeight();
    }
}
