import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK's purchase dialog, which can't be had here. Billing is not
 * rebuilt: it shows the title, the text and the price, and whichever command the user picks, it
 * answers unpaid to the callback and shows the screen it was given again.
 */
public final class Dialog extends Form implements CommandListener {
    public PaymentCallback callback;
    private MIDlet midlet;
    private Displayable returnScreen;

    public Dialog(MIDlet midlet, Displayable returnScreen, String serviceCode, String channel, String version, Object extra, int price, String title, String text, String hotline) {
        super(title);
        this.midlet = midlet;
        this.returnScreen = returnScreen;
        this.append(text);
        this.append(price + " yuan");
        this.addCommand(new Command("OK", Command.OK, 1));
        this.addCommand(new Command("Back", Command.BACK, 1));
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        this.callback.onPaymentResult(false);
        Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
    }
}
