/*
 * Shows a carousel of link pages built from a property of entries separated by "!.!", lets the
 * user page through them and opens the chosen URL. Fallback pages cover an entry without a link
 * and a failed open. setup parses the links and builds one dialog per entry. updateMenu is then
 * called each frame: it activates the dialog for the current selection and returns 0 while the
 * menu stays open, 1 after a link opened and 2 when the menu is left. onKeyPressed moves the
 * selection, paintMenu draws the active page, and a non-zero result drops the dialogs, so setup
 * must run again before reuse.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkMenu implements Runnable {
    /**
     * Every entry in its original position, including "none" and "nolink" markers.
     */
    private static String[] rawEntries;
    private static Dialog   current;
    private static Dialog[] pages;
    private static Dialog   errorDialog;
    private static Dialog   noLinkDialog;
    private static Image    leftArrow;
    private static Image    rightArrow;
    public  static int      animationTime;
    /**
     * Selection whose dialog is active; it lags selectedIndex until the next updateMenu.
     */
    private static int      shownIndex;
    private static int      selectedIndex;
    private static int      savedIndex;
    private static String   currentLink;
    private static String[] urls;
    
    /**
     * Example: "a!.!none!.!!.!b" gives raw entries a, none, nolink, b and three urls, the middle
     * one null.
     */
    private static String[] parseLinks() {
        String links = Platform.getProperty(5);
        
        if (links == null)
            links = "none";
        
        int count = 0;
        int total = 0;
        for (int i = 0; i < links.length(); ) {
            ++total;
            // A "none" entry adds to total only. A link entry without a following separator ends
            // the scan.
            if (links.startsWith("none!.!", i) || links.substring(i).equals("none")) {
                i += "none".length() + "!.!".length();
            } else {
                ++count;
                if ((i = links.indexOf("!.!", i)) == -1) break;
                
                i += "!.!".length();
            }
        }
        rawEntries = new String[total];
        int start = 0;
        int end;
        for (int i = 0; i < total; ++i) {
            if ((end = links.indexOf("!.!", start)) == -1)
                end = links.length();
            
            // Two separators in a row give an empty entry, stored as "nolink".
            if (start < end)
                rawEntries[i] = links.substring(start, end);
            else
                rawEntries[i] = "nolink";
            
            start = end + "!.!".length();
        }
        
        urls = new String[count];
        int ii = 0;
        String lang = Platform.getText(361);
        // ii advances only past non-"none" entries, so urls and pages share indices while
        // rawEntries keeps the original positions.
        for (int i = 0; i < total; ++i) {
            if (!"none".equals(rawEntries[i])) {
                if ("nolink".equals(rawEntries[i])) {
                    urls[ii] = null;
                } else {
                    urls[ii] = (new StringBuffer()).append(rawEntries[i])
                            .append("&aid=").append("YOUR_AID").append("&clk=0&car=")
                            .append(Platform.getProperty(2)).append("&lng=").append(lang).toString();
                }
                ++ii;
            }
        }
        return urls;
    }

    public static void setup(String[] headers, Image[] headerIcons, String[] descriptions, Image[] iconsForPages)
    {
        leftArrow = Platform.getImage(65538);
        rightArrow = Platform.getImage(65539);

        Platform.addSoftKey(24, 360, null, 0);

        // Link pages are narrowed by both arrow widths plus padding so the arrows fit beside them.
        int arrowRelatedSpace = leftArrow.getWidth() + rightArrow.getWidth() + 10;
        String[] allLinks = parseLinks();
        pages = new Dialog[allLinks.length];
        int pageIndex = 0;
        // The caller's arrays are indexed by raw position, "none" entries included, so they line
        // up with rawEntries, not with pages.
        for (int i = 0; i < rawEntries.length; ++i) {
            boolean hasPageIcon = false;
            if (!"none".equals(rawEntries[i])) {
                Image titleIcon = null;
                if (headerIcons != null && headerIcons[i] != null)
                    titleIcon = headerIcons[i];
                
                String title = null;
                if (headers != null && headers[i] != null)
                    title = headers[i];
                
                Image pageIcon = null;
                if (iconsForPages != null && iconsForPages[i] != null) {
                    pageIcon = iconsForPages[i];
                    hasPageIcon = true;
                }
                
                String description = null;
                if (descriptions != null && descriptions[i] != null)
                    description = descriptions[i];
                    
                Dialog newPage = GameMidlet.getInstance().createDialog();
                
                newPage.setGrid(1, 2, hasPageIcon ? 1 : 0);
                newPage.setTitle(title, titleIcon, 1);
                
                if (pageIcon != null) {
                    newPage.addItem(0, 1, null, new Image[] { pageIcon }, 0);
                    newPage.addItem(1, 1, description, (Image[]) null, 0);
                } else {
                    newPage.addItem(0, 1, description, (Image[]) null, 0);
                }
                
                // updateMenu treats button 5 as leaving the menu, and any other button as opening
                // the page's link.
                newPage.addButton(24, 0);
                newPage.addButton(5, 1);
                newPage.setSize(Platform.getScreenWidth() - arrowRelatedSpace, Platform.getScreenHeight());
                
                pages[pageIndex++] = newPage;
            }
        }
        
        String text = Platform.getText(2);
        
        noLinkDialog = GameMidlet.getInstance().createDialog();
        noLinkDialog.setGrid(1, 1, 0);
        noLinkDialog.setTitle(text, (Image)null, 1);
        noLinkDialog.addItem(0, 1, Platform.getText(362), (Image[])null, 0);
        noLinkDialog.addButton(1, 0);
        noLinkDialog.setSize(Platform.getScreenWidth(), Platform.getScreenHeight());

        errorDialog = GameMidlet.getInstance().createDialog();
        errorDialog.setGrid(1, 1, 0);
        errorDialog.setTitle(text, (Image)null, 1);
        errorDialog.addItem(0, 1, Platform.getText(363), (Image[])null, 0);
        errorDialog.addButton(1, 0);
        errorDialog.setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
    }

    // Index -1 selects the error page, -2 the page for an entry without a link.
    public static int updateMenu(int timeDelta)
    {
        GameMidlet.processEvents();

        int result = 0;
        animationTime += timeDelta;
        // With no links there is nothing to show, so the menu ends at once.
        if (urls.length == 0)
            return 2;
        
        Dialog p = null;
        if (selectedIndex >= 0)
            p = pages[selectedIndex];
        else if (selectedIndex == -1)
            p = errorDialog;
        else if (selectedIndex == -2)
            p = noLinkDialog;
        
        // When the target dialog differs, the selection has changed, so this call only activates
        // the new dialog and records shownIndex. Its update runs from the next call.
        if (current != null && current == p) {
            int[] r;
            if ((r = current.update(timeDelta)) != null) {
                // On the fallback pages, any button returns from the no-link page to the saved
                // page, and ends the menu from the error page.
                if (shownIndex < 0) {
                    if (shownIndex == -2)
                        selectedIndex = savedIndex;
                    else
                        result = 2;
                } else if (r[1] == 5) {
                    result = 2;
                } else {
                    // A null url marks an entry without a link, so the no-link page is shown and
                    // the page to return to is remembered.
                    currentLink = urls[shownIndex];
                    if (currentLink == null) {
                        savedIndex = shownIndex;
                        selectedIndex = -2;
                    } else if (GameMidlet.openUrl(currentLink)) {
                        result = 1;
                    } else {
                        selectedIndex = -1;
                    }
                }
            }
        } else {
            shownIndex = selectedIndex;
            current = p;
            current.activate();
        }
        
        // Resets the selection and drops the dialogs and arrows. urls survives, but pages must be
        // rebuilt by setup.
        if (result != 0) {
            shownIndex = 0;
            selectedIndex = 0;
            Platform.freeResources();
            current = null;
            pages = null;
            errorDialog = null;
            noLinkDialog = null;
            leftArrow = null;
            rightArrow = null;
        }
        
        return result;
    }
    
    public final void run() {
        // On failure the error page is selected, and the next updateMenu call switches to it.
        if (!GameMidlet.openUrl(currentLink)) selectedIndex = -1;
    }

    public static void onKeyPressed(int keyCode, int state)
    {
        if (current != null) {
            if (pages != null) {
                int action = 0;
                // Only state 0 maps to an action. Other states still reach the dialog below but
                // never change the page.
                if (state == 0) {
                    action = Platform.getKeyAction(keyCode);
                }
                // Paging works only on link pages and wraps around, so from page 0 action 52 goes
                // to the last page.
                if (shownIndex >= 0) {
                    if (action == 52) {
                        --selectedIndex;
                        if (selectedIndex < 0)
                            selectedIndex = pages.length - 1;
                    } else if (action == 54) {
                        ++selectedIndex;
                        if (selectedIndex > pages.length - 1)
                            selectedIndex = 0;
                    }
                }
            }
            
            current.keyEvent(keyCode, state);
        }
    }

    public static void paintMenu(Graphics g)
    {
        if (shownIndex < 0)
        {
            if (shownIndex == -1)
                errorDialog.paint(g, 0, 0);
            
            if (shownIndex == -2)
                noLinkDialog.paint(g, 0, 0);
        }
        else if (current != null)
        {
            // The page is offset by the arrow width plus 5 pixels to leave the left margin for the
            // arrow.
            current.paint(g, rightArrow.getWidth() + 5, 0);
            if (shownIndex > -1 && urls.length > 1)
            {
                // The arrows step outward one pixel every 120 units of animationTime and snap back
                // after 4. Example: 600 gives 0 and 720 gives 1.
                int pos = animationTime / 120;
                pos %= 5;
                // Anchors 6 and 10 combine vertical centring with the left and right edges of the
                // image.
                g.drawImage(leftArrow, 5 - pos, Platform.getScreenHeight() >> 1, 6);
                g.drawImage(rightArrow, Platform.getScreenWidth() - 5 + pos, Platform.getScreenHeight() >> 1, 10);
            }
        }
    }
}
