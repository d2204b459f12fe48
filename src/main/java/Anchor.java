/**
 * Holds one point; the constructor keeps only iMaxX, iMaxY and iZ.
 */
public final class Anchor
{
	int x,y,z;
	
	Anchor(int iMinX, int iMinY, int iMaxX, int iMaxY, int iZ)
	{		
		x=iMaxX;
		y=iMaxY;
		z=iZ;
	}
}
