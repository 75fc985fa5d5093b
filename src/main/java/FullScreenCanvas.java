/*
 * Abstract Canvas base whose constructor turns full-screen mode on for every subclass.
 */
import javax.microedition.lcdui.Canvas;

abstract class FullScreenCanvas extends Canvas
{
    public FullScreenCanvas()
    {
        setFullScreenMode( true );
    }
}
