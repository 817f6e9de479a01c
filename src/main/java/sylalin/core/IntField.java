/*
 * Holds one int for a node and notifies the field's observers on each setValue, parsing text input
 * with Integer.valueOf.
 */
package sylalin.core;

/** integer field class. */

public class IntField extends Field {

  int value;

  public void setValue( int newValue ) {
    value = newValue;
    notifyObservers();
  }

  public int getValue() {
    return value;
  }

  public IntField( Node parent,
                   String name,
                   int type,
                   int value )
  {
    super( parent, name, type );
    this.value = value;
  }

  public void setValueByString( String stringValue ) {
    try {
      setValue( Integer.valueOf( stringValue ).intValue() );
    }
    catch( Exception exception ) {
      // Unparsable text, such as "abc", is only printed with its stack trace, leaving the value
      // unchanged and no observer notified.
      System.err.println( exception );
      exception.printStackTrace();
    }
  }

  public String getValueByString() {
    return Integer.toString( value );
  }

  protected void copyTo( Field newField ) {
    // A target of any other field type is left untouched.
    if( newField instanceof IntField ) {
      ((IntField)newField).setValue( value );
    }
  }
}
