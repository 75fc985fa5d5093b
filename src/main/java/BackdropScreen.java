/*
 * ProductScreen subclass with two helpers: loadImage maps a name such as "Title" to "/title.png"
 * and yields null on any exception, while paintBackground clips to a fixed 240 by 304 area and
 * fills it with one colour.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BackdropScreen extends ProductScreen
{

    public final Image loadImage(String path)
    {

            try
            {

                    return ResourceLoader.loadImage( "/" + path.toLowerCase() + ".png" );

            }

            catch ( Exception e )
            {

                    return null;

            }

    }

   public final void paintBackground( Graphics g )
    {

            g.setClip( 0, 0, 240, 304 );

            g.setColor( 0x66bbbb );

            g.fillRect( 0, 0, 240, 304 );

    }
   
}
