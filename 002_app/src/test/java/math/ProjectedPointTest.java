package math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProjectedPointTest {

	@Test
	public void latLonToGridAndBack() {
		// Dam square, Amsterdam: about 121330 / 487350 on the grid, which is held in tenths
		ProjectedPoint p = new ProjectedPoint();
		p.setLatLon(489280, 5237302);
		assertEquals(1213300, p.getEasting(), 100);
		assertEquals(4873500, p.getNorthing(), 100);
		ProjectedPoint back = new ProjectedPoint();
		back.setGrid(p.getEasting(), p.getNorthing());
		assertEquals(489280, back.getLongitude(), 2);
		assertEquals(5237302, back.getLatitude(), 2);
	}
}
