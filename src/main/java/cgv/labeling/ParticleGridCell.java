/*
 * Growable list of particle ids for one grid cell: add appends at size and doubles the array when
 * full, so a cell made with capacity 4 grows to 8 on the fifth add.
 */
package cgv.labeling;

/**
 * Contains particle ids for grid cells inside the particle storage
 */
public class ParticleGridCell {

	public int[] particleIds;
	public int size;
	
	private int capacity;
	
	public ParticleGridCell(int capacity) {
		particleIds = new int[capacity];
		size = 0;
		this.capacity = particleIds.length;
	}
	
	public void add(int id) {
		if (size == capacity) {
			System.out.println("RESIZING GRID CELL TO " + capacity + " PARTICLES");
			int[] newArray = new int[capacity*2];
			System.arraycopy(particleIds, 0, newArray, 0, capacity);
			capacity *= 2;
			particleIds = newArray;
		}
		particleIds[size++] = id;
	}

}
