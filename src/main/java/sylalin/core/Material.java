/*
 * Holds a surface's lighting parameters as observable fields: diffuse, emissive and specular
 * colors, transparency, shininess and a texture-modulation flag. The constructor registers the
 * material as an observer of each of its six fields, so any change to one of them sets
 * needsUpdate. finalize unregisters all six before the superclass finalizer runs.
 */
package sylalin.core;

public class Material extends Node implements FieldObserver {
  public final FloatArrayField diffuseColor = new FloatArrayField(this,
      "diffuseColor", 5, new float[] { .8f, .8f, .8f });
  public final FloatArrayField emissiveColor = new FloatArrayField(this,
      "emissiveColor", 5, new float[] { 0.0f, 0.0f, 0.0f });
  public final FloatField transparency = new FloatField(this, "transparency",
      23, 0f);
  public final FloatField shininess = new FloatField(this, "shininess",
      27, .2f);
  public final FloatArrayField specularColor = new FloatArrayField(this,
      "specularColor", 5, new float[] { 0.0f, 0.0f, 0.0f });
  public final BooleanField modulateTextureWithDiffuse = new BooleanField(this,
      "modulateTextureWithDiffuse", 0, false);

  /**
   * Starts true so a new material counts as changed; onFieldChange sets it back to true whatever
   * field or data it gets, and nothing here clears it.
   */
  boolean needsUpdate = true;

  public Material() {
    diffuseColor.addFieldObserver(this, null);
    emissiveColor.addFieldObserver(this, null);
    transparency.addFieldObserver(this, null);
    shininess.addFieldObserver(this, null);
    specularColor.addFieldObserver(this, null);
    modulateTextureWithDiffuse.addFieldObserver(this, null);
  }

  public void onFieldChange(final Field field, final Object data) {
    needsUpdate = true;
  }

  protected void finalize() throws Throwable {
    diffuseColor.removeFieldObserver(this);
    emissiveColor.removeFieldObserver(this);
    transparency.removeFieldObserver(this);
    shininess.removeFieldObserver(this);
    specularColor.removeFieldObserver(this);
    modulateTextureWithDiffuse.removeFieldObserver(this);
    super.finalize();
  }

}
