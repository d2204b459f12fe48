/*
 * Holds shared game resources: two bitmap fonts, a random source and a gateway URL read from a
 * resource. loadConfig must run before drawLeftText or drawRightText, because both draw with
 * largeFont, which stays null until then. Set scale before loadConfig, since it picks the fonts_
 * folder the fonts load from.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameApp{
	public BitmapFont largeFont,smallFont;
	public Display display = null;
	
	Command exitCommand;
	
	static {
		String[] menuOptionDescr={"Anleitung","FAQ","Impressum"};
		String[] menuOptionScreen={"", "",""};
		String[][] menuOptionAction={
			{"Upload","j2me:upload",""},
			{"Zurück","j2me:camera",""}
		};
	}
	
	int pollCount=1;
	public boolean active=false;
	
	//for nextRandomIndex()
	private Random random;
	
	public final int nextRandomIndex(int maxBound){
		// A bound of 0 returns 0 instead of dividing by zero.
		if(maxBound==0){ return 0; }
		else{
			// The remainder keeps nextInt's sign, so abs maps it into 0 to maxBound-1; for
			// example, -7 % 5 = -2 gives 2.
			return(Math.abs(random.nextInt() % maxBound));
		}
	}
	
	public String gatewayUrl="";
	public int scale=2;
	
	public GameApp(){
		exitCommand = new Command("Exit", Command.EXIT, 1);
		random= new Random();
	}
	
	
	public final void loadConfig(){
		//load the bitmap fonts
		largeFont = new BitmapFont("large",scale);
		smallFont = new BitmapFont("small",scale);
		
		StringBuffer sBuffer = new StringBuffer();
		
		//load config
		try
		{
			InputStream is = null;
			int iTemp;
			
			if ((is = getClass().getResourceAsStream("/config/init.dat")) != null)
			{
				while ((iTemp = is.read()) != (-1))
				{
					// Bytes are kept as they are, so a newline at the end of the file stays in
					// gatewayUrl.
					sBuffer.append((char) iTemp);
				}
				is.close();
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		gatewayUrl=sBuffer.toString();
		System.out.println("gateway url: "+gatewayUrl);
	}
	
	
	//#############################################
	//## IMAGE LOADING METHOD
	//#############################################
	
	public static Image loadImage(String resourceImage)
	{
		Image img = null;
		
		try{
			img = Image.createImage(resourceImage);
		} catch(Exception e){
			System.out.println("Unable to load image: "+resourceImage);
		}
		return img;
	}
	
	
	
	//left text
	public final void drawLeftText(Graphics g,Canvas c,String text){
		// The line's top sits lineHeight plus one pixel above the canvas bottom.
		largeFont.drawText(g, text, (3), (c.getHeight()-largeFont.getLineHeight()-1));
	}
	//right text
	public final void drawRightText(Graphics g,Canvas c,String text){
		// x = canvas width - 3 - text width; for example, 176 - 3 - 40 = 133.
		largeFont.drawText(g, text, (c.getWidth()-3-largeFont.measureWidth(text)), (c.getHeight()-largeFont.getLineHeight()-1));
	}
	
}
