//-----------------------------------------------
final class HitArea {

	/**
	 * Left-top corner and size of the area.
	 */
    private int left, top, height, width;
	
	/** Object unique id.*/
	public int id;
	
	/**
	 * Constructor for zone.
	 * @param left - object left-up corner start.
	 * @param top - top corner start.
	 * @param width - sector width.
	 * @param height - sector height.
	 * @param intersectId - sector unique id.
	 */
	HitArea( int left, int top, int width, int height, int intersectId ) {
		this.left = left;
		this.top = top;
		this.height = height;
		this.width = width;
		this.id = intersectId;
	}
	
	/**
	 * Finds if given point's co-ordinates lie in object's sector.
	 * @param x the x co-ordinate of given point.
	 * @param y the y co-ordinate of given point.
	 * @return true, if given point is in object's sector, otherwise false.
	 */
	public boolean contains( int x, int y ) {
		// Open on all four sides: a point on the edge is outside, and so is every point when width
		// or height is 0 or less.
		if ((x > left) && (x < ( left + width )) && 
			(y > top) && (y < ( top + height ))) {
			return true;
		} else {
			return false;
		}
	}
}
