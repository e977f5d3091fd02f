package cgv.labeling;

/**
 * Representation of particles in 2D space
 */
public class ParticleStore {

	//a grid containing cells...
	private ParticleGridCell[][] particleGrid;
	//a storage containing float arrays with id and position...
	private float[][] particleData;
	
	//grid size
	private int numColumns, numRows;
	//grid cell size
	private int cellWidth, cellHeight;
	//grid indices and counters
	private int col, row, leftCol, rightCol, topRow, bottomRow, size, i, j, k, l;
	
	private int lastParticleId = -1;
	private int capacity = 1000000;
	
	private float[][] resultSet;
	private float[] particle;
	
	/**
	 * Constructor, see parameters 
	 * @param width - width of area of particles
	 * @param height - height of area of particles
	 * @param cellWidth - width of the cells of the particlegrid
	 * @param cellHeight - height of the cells of the particlegrid
	 */
	public ParticleStore(int width, int height, int cellWidth, int cellHeight) {
				
		particleData = new float[capacity][3];
		
		numColumns = (int) Math.ceil((double) width / (double)cellWidth);
		numRows = (int) Math.ceil((double)height / (double)cellHeight);
		
		particleGrid = new ParticleGridCell[numColumns + 1][numRows + 1];
		
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		
		for (i = 0; i <= numColumns; i++) {
			for (j = 0; j <= numRows; j++) {
				particleGrid[i][j] = new ParticleGridCell(cellWidth*cellHeight*3);
			}
		}

	}

	/**
	 * Resets the particle data structure to use it again. Old particles are not deleted,
	 * but "hidden".
	 */
	public void reset() {
		for (i = 0; i <= numColumns; i++) {
			for (j = 0; j <= numRows; j++) {
				particleGrid[i][j].size = 0;
			}
		}
		lastParticleId = -1;
	}
	
	/**
	 * Add a particle at (x,y) in the particle storage
	 * @param x - position x
	 * @param y - position y
	 * @return the id of the new particle, or -1 if the position is outside the grid
	 */
	public int addParticle(float x, float y) {
			
		col = (int)x / cellWidth;
		row = (int)y / cellHeight;
		
		if (col > -1 && col <= numColumns && row > -1 && row <= numRows) {
			particleGrid[col][row].add(++lastParticleId);
			if (lastParticleId == capacity) {
				System.out.println("RESIZING PARTICLE STORE TO " + capacity + " PARTICLES");
				float[][] newArray = new float[capacity*2][3];
				System.arraycopy(particleData, 0, newArray, 0, capacity);
				capacity *= 2;
				particleData = newArray;
			}
			particle = particleData[lastParticleId];
			particle[0] = lastParticleId;
			particle[1] = x;
			particle[2] = y;
			return lastParticleId;
		} else {
			return -1;
		}

	}
	
	/**
	 * Get the number of columns in the grid
	 * @return the number of columns
	 */
	public int getNumColumns() {
		return numColumns;
	}
	
	/**
	 * Get the number of rows in the grid
	 * @return the number of rows
	 */
	public int getNumRows() {
		return numRows;
	}
	
	/**
	 * Returns all particles which are found inside the cell (c,r).
	 * @param c - column of the cell
	 * @param r - row of the cell
	 * @return an array of particle data arrays (id, x, y), or null if the cell is outside the grid
	 */
	public float[][] getParticlesForCell(int c, int r) {

		if (c > -1 && c <= numColumns && r > -1 && r <= numRows) {

			size = particleGrid[c][r].size;
			resultSet = new float[size][];

			for (k = 0; k < size; k++) {
				resultSet[k] = particleData[particleGrid[c][r].particleIds[k]];
			}

			return resultSet;
			
		} else {
			return null;
		}
		
	}
		
	/**
	 * Returns all particles which are found inside the grid cells covered by the given rectangle.
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @return an array of particle data arrays (id, x, y)
	 */
	public float[][] getParticlesForRectangle(float left, float top, float right, float bottom) {
		
		leftCol = Math.max((int)left / cellWidth, 0);
		rightCol = Math.min((int)right / cellWidth, numColumns);
		topRow = Math.max((int)top / cellHeight, 0);
		bottomRow = Math.min((int)bottom / cellHeight, numRows);
		
		size = 0;
		for (i = leftCol; i <= rightCol; i++) {
			for (j = topRow; j <= bottomRow; j++) {
				size += particleGrid[i][j].size;
			}
		}
		
		
		resultSet = new float[size][];
		
		l = 0;
		for (i = leftCol; i <= rightCol; i++) {
			for (j = topRow; j <= bottomRow; j++) {
				size = particleGrid[i][j].size;
				for (k = 0; k < size; k++) {
					resultSet[l++] = particleData[particleGrid[i][j].particleIds[k]];
				}
			}
		}
		
		return resultSet;
		
	}
		
	
}
