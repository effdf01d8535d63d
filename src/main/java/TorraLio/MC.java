/*
 * Runs a mortgage calculator MIDlet. A splash canvas appears first and gives way to the main form
 * after five seconds, or sooner on any key or pointer press. The form collects loan amount, term
 * and annual percentage rate. On Calculate, each entry is parsed into MicroDouble bit patterns and
 * the monthly payment a·i / (1 − (1+i)^−n) is computed, with i the monthly rate and n the term in
 * months. Parse failures and infinite or NaN results go to a shared error form, Info and Help
 * rebuild their forms on each visit, and Back returns to the main form through the single
 * commandAction listener.
 */
package TorraLio;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

import net.dclausen.microfloat.MicroDouble;

public final class MC extends MIDlet implements CommandListener {  
	private Displayable previous;
    /**
     * Set in startApp. The splash screen reaches the display through this static field, so it is
     * only usable once startApp has run.
     */
    static Display display;
    public static MC instance;
    private static String copyright =
        "*******\n" +
        "Copyright 2007 Sample Author\n" +
        "~~~~\n" +
        "Mortgage Calculator ver. 3.0\n" +       // nome e versione
        "author@sample-soft.example  \n" +  // indirizzo e-mail
        "http://www.sample-soft.example \n" +   // website
        "+15550100100 \n" +               // telefono
        "*******";	
    private static String aiutostr =
        "*******\n" +
    	"Copyright 2007 Sample Author\n" +
    	"~~~~\n" +
    	"This application calculate you're montly payment for mortgage.\n" +
    	"This software is for free but if you use it and you like it, please consider to support sample-soft.example.\n" +
    	"More info and PayPal(tm) donation on www.sample-soft.example\n" +
   		"*******";	
    /**
     * These items are reused across visits. An Item may belong to only one Form at a time, which
     * is why the info and help forms are emptied before the items are appended again.
     */
    StringItem infoStringItem = new StringItem("\n", copyright);
    StringItem aiutoStringItem = new StringItem("\n", aiutostr);
    //Digits of shown number
    int maxlenght = 15;
    //Size for entries:
    private static final int NUM_SIZE = 20;
    private final Command calcCmd = new Command("Calculate", Command.SCREEN, 1);
    private final Command exitCmd = new Command("Exit", Command.EXIT, 2);
    private final Command cmInfo = new Command("Info", Command.SCREEN, 3);
    private final Command cmHelp = new Command("Help", Command.SCREEN, 4);
    private final Command cmBack = new Command("Back", Command.SCREEN, 5);
    
    
    private final TextField t1 = new TextField("Loan Amount", "0", NUM_SIZE, TextField.DECIMAL);
    private final TextField t2 = new TextField("Loan Term", "0", NUM_SIZE, TextField.DECIMAL);
    private final TextField t3 = new TextField("Interest Rate", "0", NUM_SIZE, TextField.DECIMAL);
    private final TextField tr = new TextField("Result", "0", NUM_SIZE, TextField.UNEDITABLE);
    /**
     * Index 0 takes the term as months and index 1 as years; commandAction switches on this index.
     */
    private final ChoiceGroup cg = new ChoiceGroup("", Choice.POPUP, new String[] { "Months", "Years" }, null);
    
    Form f = new Form("Mortgage Calculator");
    Form alert = new Form("Error :(");
    Form errorForm = new Form("Error :(");
    Form infoForm = new Form("Info");
    Form helpForm = new Form("Help");   
    //Create splash screen
    Canvas splash = new SplashScreen(this);   
    /**
     * Raw IEEE 754 bits of the last payment, handled through MicroDouble rather than as an integer
     * amount.
     */
    long res;

	/** 
	 * The MIDlet constructor.
	 */
	public MC() 
	{
		res = 0;
	}

	
	private boolean isInitialized = false;
	protected void startApp() {
	    display = Display.getDisplay(this);
	    instance = this;
	    //Make splash screen fullscreen
	    splash.setFullScreenMode(true);  
		  
	    // startApp runs again after a pause. This guard stops items and commands from being
	    // appended a second time, while display, instance and full-screen mode are refreshed on
	    // every call.
	    if (isInitialized) {
	        return;
	    }	
	    

	     
        alert.addCommand(cmBack);
        alert.setCommandListener(this);
        errorForm.addCommand(cmBack);
        errorForm.setCommandListener(this);
        infoForm.addCommand(cmBack);
        infoForm.setCommandListener(this);    
        helpForm.addCommand(cmBack);
        helpForm.setCommandListener(this);    
      
       
        
	    f.append(t1);
	    f.append(t2);
	    f.append(cg);
	    f.append(t3);
	    f.append(tr);

	    f.addCommand(exitCmd);
	    f.addCommand(calcCmd);
	    f.addCommand(cmInfo);
	    f.addCommand(cmHelp);
	    f.setCommandListener(this);
	    
        f.setTicker(get_ticker1());
	    //Setting the the splase screen as displayed
	    Display.getDisplay(this).setCurrent(splash);        
  	    // add "Back" command
	    alert.addCommand(new Command("Back", Command.BACK, 1));	    
	    isInitialized = true;	    
	}

	  Ticker ticker1;
	  /**
	   * Creates the ticker on first use and returns that same instance afterwards.
	   */
	  private Ticker get_ticker1() {
	    if (ticker1 == null) {
	      ticker1 = new Ticker("<Welcome to Mortgage Calculator. This software is for free but if you like it please consider to support us with a PayPal(tm) donation.>" );
	    }
	    return ticker1;
	  }
	  
	  
	
	protected void pauseApp() {	
	}
	
	protected void destroyApp(boolean uncond) {
	}

	public void commandAction(Command c, Displayable d) {    
	    
        // Back does not return here, so control falls through the later checks and leaves at the
        // calcCmd test.
        if (c == cmBack) {
            display.setCurrent(f);
          }       
		
        if (c == cmHelp) {
            
            // The size is read once and index 0 is deleted that many times, because each delete
            // shifts the remaining items down. This empties the form so repeated visits do not
            // stack images, and it frees aiutoStringItem to be appended again.
            int size = helpForm.size();
            for (int i = 0; i < size; i++)
            {
                helpForm.delete(0);
            }            
            
            try {
            	ImageItem item = new ImageItem(null, 
            	            Image.createImage("/icons/aiuto.png"), 
            	            ImageItem.LAYOUT_CENTER , 
            	            null);
 			   helpForm.append(item);
 			   aiutoStringItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
 			   helpForm.append(aiutoStringItem);

 	    	   
 	    	   
 	    	   // If the image resource cannot be loaded, the IOException skips this and the
 	    	   // current screen stays as it was.
 	    	   Display.getDisplay(this).setCurrent(helpForm);
            } catch (IOException ex) {
            }

            
        }
        
        if (c == exitCmd) {
            // destroyApp does nothing, so notifyDestroyed alone ends the MIDlet; the return keeps
            // later checks from running.
            destroyApp(false);
            notifyDestroyed();
            return;
        }      
		
		
        if (c == cmInfo) {
        
            // Same clearing as for help, so infoStringItem can be re-appended without belonging to
            // two forms.
            int size = infoForm.size();
            for (int i = 0; i < size; i++)
            {
                infoForm.delete(0);
            }            
        	   
            try {
            	ImageItem item = new ImageItem(null, 
            	            Image.createImage("/icons/sasa.png"), 
            	            ImageItem.LAYOUT_CENTER , 
            	            null);
 			   infoForm.append(item);
 			   infoStringItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
 			   infoForm.append(infoStringItem);

 	    	   
 	    	   
 	    	   Display.getDisplay(this).setCurrent(infoForm);
            } catch (IOException ex) {
            }

            
        
        }
		
        // Only Calculate continues past here; Info, Help and Back have already switched screens.
        if (c != calcCmd) {
            return;
        }
		
        try {
            // If this image fails to load, the outer handler skips the whole calculation and the
            // result field is refreshed with the previous res.
            Image image = Image.createImage("/icons/Duke2.png");            
            // Cleared first, so the error form shows only this attempt's image and message.
            errorForm.deleteAll();
            errorForm.append(image);	    
	        try {
	    
	            Display.getDisplay(this).vibrate(850);
	            //time dipost to vibrate(mS)

	            long a = getNumber(t1, "First Argument");
	            
	            long b = getNumber(t2, "Second Argument");

	            long r = getNumber(t3, "Third Argument");
	            MicroDouble.sub(a, 1L);
	            
		        //get the selected choice
	            int k = cg.getSelectedIndex();
	            switch (k) {	              
	                case 0:// Months        		      
	                		
		                // 4636737291354636288L is 100.0, rate per month in percent
		                long rateper = MicroDouble.div(MicroDouble.div(r, 4636737291354636288L), MicroDouble.parseDouble("12"));
		                // 4611686018427387904L is 2.0, giving the exponent -b
		                long num = MicroDouble.sub(b, MicroDouble.mul(b, 4611686018427387904L));
		                // Example: a = 100000, r = 6, b = 360 months gives i = 6/100/12 = 0.005.
		                // Then (1.005)^−360 ≈ 0.166, and (1 − 0.166)/0.005 ≈ 166.8, so res ≈
		                // 599.55 per month.
		                long den = rateper ;		                                		                
		                res = MicroDouble.div(a, MicroDouble.div(MicroDouble.sub(MicroDouble.ONE,MicroDouble.pow(MicroDouble.add(den, MicroDouble.ONE), num)), den));
	                	break;
	                case 1:// Years        		      

	                	long rateper2 = MicroDouble.div(MicroDouble.div(r, 4636737291354636288L), MicroDouble.parseDouble("12"));
	                    // Years are turned into months, so b = 30 with Years gives the same n =
	                    // 360 as the months example.
	                    long termMonths = MicroDouble.mul(b, MicroDouble.parseDouble("12"));
	                	// termMonths - 2*termMonths = -termMonths, the negative exponent the formula needs.
	                	num = MicroDouble.sub(termMonths, MicroDouble.mul(termMonths, 4611686018427387904L));
		                den = rateper2 ;
		                res = MicroDouble.div(a, MicroDouble.div(MicroDouble.sub(MicroDouble.ONE,MicroDouble.pow(MicroDouble.add(den, MicroDouble.ONE), num)), den));

	                	break;
		                
		      }    
	            // A zero rate or term divides by zero, which MicroDouble answers with infinity or
	            // NaN (all exponent bits set) rather than an exception.
	            if ((res & 0x7FF0000000000000L) == 0x7FF0000000000000L) {
	                throw new ArithmeticException();
	            }
	        } catch (NumberFormatException ex) {
	            // getNumber has already shown the error form, so nothing more is done here and tr
	            // keeps its old text.
	            return;
	        } catch (ArithmeticException e) {

			    // Appended after the image and any earlier message from this same attempt.
			    errorForm.append("Dividi per Zero???");
			    Display.getDisplay(this).setCurrent(errorForm);

	            
	            //div by zero
	            return;
	        }        
		    
	    } catch (IOException e) {
	    }          

            //Show result
		        String va = MicroDouble.toString(res, maxlenght);

		        // TextField.setString throws IllegalArgumentException when the text is longer than
		        // the maximum size, so the limit is raised first. It only ever grows.
		        if (va.length() > tr.getMaxSize()){
		        	tr.setMaxSize(va.length());
		        }
		    tr.setString(va);

	}

	
	/**
	 * Returns the field parsed as MicroDouble bits. On empty or unparsable text it appends a
	 * message to errorForm, shows that form, and throws NumberFormatException so the caller stops.
	 */
	private long getNumber(TextField tf, String label) throws NumberFormatException {
		String x = tf.getString();
		// Empty input and unparsable input get different messages, but both end the calculation
		// with NumberFormatException.
		if(x.length() == 0) {
	        
		    errorForm.append("No " + label +" :(");
		    Display.getDisplay(this).setCurrent(errorForm);

	        
	        throw new NumberFormatException();
	    } else {
	        try {
	            return MicroDouble.parseDouble(x);
	        } catch (NumberFormatException ex) {

			    errorForm.append(label + "  is not correct :( ");
			    Display.getDisplay(this).setCurrent(errorForm);

			    
	            throw ex;
	        }
	    }
	}


    /**
     * Shown first by startApp. It hands over to the main form on its own timer or on the first key
     * or pointer press, whichever comes first.
     */
    public static class SplashScreen extends Canvas {
        private final MC owner;
        public Timer timer;
        
        public SplashScreen(MC owner) {
            this.owner = owner;
            this.timer = new Timer();
        }
        
        protected void keyPressed(int i) {
            dismiss();
        }
        
        protected void pointerPressed(int x, int y) {
            dismiss();
        }        
        
        /**
         * Each time the canvas becomes visible, a one-shot task is scheduled for 5000 ms later.
         * CountDown runs on the Timer's own thread.
         */
        protected void showNotify() {
            //Set up timer to dismiss splash screen
            timer.schedule(new CountDown(this), 5000);   
        }
        
        /**
         * Shared by the key, pointer and timer paths. Cancelling drops any pending CountDown, so
         * the main form is not set a second time later.
         */
        private void dismiss() {
            //Cancel timer
            timer.cancel();        
            //Show main form
            MC.display.setCurrent(owner.f);       
        }        
        
        public void paint(Graphics g) {
            try {
                // Loaded on every repaint. Any failure is printed and leaves the canvas undrawn.
                Image image = Image.createImage("/icons/splash.png");
                //Draw image in the center of the screen
                g.drawImage(image, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }     
        
        /**
         * Static, so it reaches the splash screen through owner rather than through an outer
         * instance.
         */
        private static class CountDown extends TimerTask {
            private final SplashScreen owner;
            private CountDown(SplashScreen owner) {
                this.owner = owner;
            }
            
            public void run() {
                owner.dismiss();
            }
        }
    }  	
}
