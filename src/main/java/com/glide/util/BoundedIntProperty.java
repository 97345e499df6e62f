package com.glide.util;

import com.glide.script.api.GlideScriptable;

/**
 * A GlideProperty which is bound between a max and a min value.
 * <b>This property does not modify the value of the underlying property in any way.</b>
 * values falling outside this range are automatically given the lower or higher value of the range.
 *
 */
@GlideScriptable(name="GlideBoundedIntProperty")
public class BoundedIntProperty extends GlideProperty {
   private int fMin;
   private int fMax;

   /**
 * Instantiates a new Bounded int property.
 *
 * @param name the name
 * @param def the def
 * @param min the min
 * @param max the max
 */
@GlideScriptable
public BoundedIntProperty(String name, int def, int min, int max){
	   super(name, def);
      fMin = min;
      fMax = max;
   }
	
	@Override
	@GlideScriptable
	public int getInt() {
		int i = super.getInt();
		if (i < fMin) return fMin;
		else if (i > fMax) return fMax;
		else return i;
	}
}
