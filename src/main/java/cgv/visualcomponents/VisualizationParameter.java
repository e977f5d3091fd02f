package cgv.visualcomponents;

/**
 * A VisualizationParameter is used in the context of multiple visualizations and 
 * specifies a parameter with a given type and a possible minimum and maximum value to 
 * have a restriction. Numbers are the only types allowed to use minimum and maximum restriction.
 * 
 */
public class VisualizationParameter {
    
    private final String name;
    private final Class<?> type;
    /**
     * Null means no lower bound. Only the four-argument constructor sets the bounds.
     */
    private Number minValue;
    private Number maxValue;
    
    /**
     * Creates a new VisualizationParameter with a given name and type
     * @param name name of the parameter
     * @param type needed type for the parameter
     */
    public VisualizationParameter(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Creates a new VisualizationParameter with a given name and type and min and max value
     * @param name name of the parameter
     * @param type needed type for the parameter
     * @param minValue for a restriction of the minimum allowed value
     * @param maxValue for a restriction of the maximum allowed value
     */
    public VisualizationParameter(String name, Class<?> type, Number minValue, Number maxValue) {
        this.name = name;
        this.type = type;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Returns the type of the parameter
     */
    public Class<?> getType() {
        return type;
    }

    /**
     * Returns the name of the parameter
     */
    public String getName() {
        return name;
    }
    
    /**
     * Returns a minimum value if it exists
     * Otherwise null is returned
     */
    public Number getMinimum(){
        return minValue;
    }
    
    /**
     * Returns a maximum value if it exists
     * Otherwise null is returned
     */
    public Number getMaximum(){
        return maxValue;
    }
    
    /**
     * Checks if a given value is valid with respect to the parameter and it restriction if existing
     * @param value to check
     * @return valid check succeeded?
     */
    public boolean isValidValue(Object value){
        boolean valid = true;
        // Bounds are inclusive and compared as doubles, so 5 is valid for a range of 1 to 5. When
        // both bounds are null, any value, even null, is valid. Once a bound is set, a value that
        // is not a Number throws ClassCastException, and a null value throws NullPointerException.
        valid = valid && (minValue == null || ((Number)value).doubleValue()>=minValue.doubleValue());
        valid = valid && (maxValue == null || ((Number)value).doubleValue()<=maxValue.doubleValue());
        return valid;
    }
}
