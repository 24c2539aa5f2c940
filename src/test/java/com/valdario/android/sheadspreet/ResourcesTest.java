/*
 * Checks every resource id in R against the packaged resources by reflection: each id must resolve
 * to the resource name "package:type/field", and the number of entries checked must match a fixed
 * count.
 */
package com.valdario.android.sheadspreet;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;

/** The resources that aapt packaged carry the ids that the hand-kept R.java gives them. */
public class ResourcesTest extends AppTest {
	@Test
	public void everyEntryOfRHasItsResource() throws Exception {
		Resources res = mApp.getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses())
			if (type != R.styleable.class)
				for (Field f : type.getFields()) {
					// Style fields use underscores where the style resource name has dots, so a
					// field a_b is checked against the name a.b.
					String name = type == R.style.class ? f.getName().replace('_', '.') : f.getName();
					assertEquals("com.valdario.android.sheadspreet:" + type.getSimpleName() + "/" + name, res.getResourceName(f.getInt(null)));
					checked++;
				}
		// Counts the fields of every nested class except styleable; adding or removing a resource
		// changes it.
		assertEquals(404, checked);
		// A styleable index must point at the matching attr id.
		assertEquals(R.attr.text, R.styleable.ScrollView2Da[R.styleable.ScrollView2Da_text]);
	}
}
