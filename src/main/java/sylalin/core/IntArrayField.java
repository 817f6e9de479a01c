/*
 * Stores an integer array for a node and notifies the field's observers after each change made
 * through setValue or set1Value, while FieldParser converts the array to and from text.
 */
package sylalin.core;

/** Field holding an array of integers. */

public class IntArrayField extends ArrayField {

  int[] values;

  public void set1Value( int index,
                         int newValue )
    throws SylaLinException
  {
    // A null array or an index outside 0 to length-1 is rejected before any write, so a failed
    // call never notifies observers.
    if( (values == null) || index < 0 || index >= values.length ) {
      throw new SylaLinException
        ( "IntArrayField.set1Value got out-of-range index" );
    }
    values[index] = newValue;
    notifyObservers();
  }

  public void setValue( int[] newValue ) {
    values = newValue;
    notifyObservers();
  }

  public int[] getValue() {
    return values;
  }

  public IntArrayField( Node parent,
                        String name,
                        int type,
                        int[] values )
  {
    super( parent, name, type );
    this.values = values;
  }

  public void setValueByString( String stringValue ) {
    setValue( FieldParser.parseIntArray( stringValue ));
  }

  public String getValueByString() {
    return FieldParser.formatIntArray( values );
  }

  protected void copyTo( Field newField ) {
    // The target receives this same array reference, so a later set1Value on either field changes
    // the values both hold.
    if( newField instanceof IntArrayField ) {
      ((IntArrayField)newField).setValue( values );
    }
  }

  public int getLength() {
    if( values == null ) {
      return 0;
    }
    else {
      return values.length;
    }
  }
}
