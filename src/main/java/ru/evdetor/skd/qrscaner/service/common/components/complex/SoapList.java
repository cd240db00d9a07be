/*
 * Builds a list of SoapMapper items of one class from a ksoap2 response. map accepts either a
 * single SoapObject, mapped to one item, or a Vector, mapped element by element, and appends the
 * items to this list before returning it.
 */
package ru.evdetor.skd.qrscaner.service.common.components.complex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

import ru.evdetor.skd.qrscaner.components.Log;
import ru.evdetor.skd.qrscaner.service.common.SoapMapper;

public class SoapList<T extends SoapMapper> extends ArrayList<T> implements KvmSerializable {

	private List<T> data = new ArrayList<>();
	private Class<T> clazz;

	public SoapList(Class<T> clazz) {
		this.clazz = clazz;
	}

	@Override
	public Object getProperty(int i) {
		return data.get(i);
	}

	@Override
	public int getPropertyCount() {
		return data.size();
	}

	@Override
	public void setProperty(int i, Object o) {
		data.add(i, (T)o);
	}

	@Override
	public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
		propertyInfo.setValue(propertyInfo);
		propertyInfo.setType(PropertyInfo.VECTOR_CLASS);
	}


	// a single SoapObject is one item, otherwise the response is a Vector of items
	public List<T> map(Object soap) {
		// A null response returns null rather than an empty list; any other input that is not a
		// SoapObject is cast to Vector.
		if (soap == null) return null;

		if (soap instanceof SoapObject) {
			T item = null;
			try {
				item = clazz.newInstance();
				item.map(soap);
			} catch (InstantiationException e) {
				Log.e("SOAP LIST", e.getMessage());
			} catch (IllegalAccessException e) {
				Log.e("SOAP LIST", e.getMessage());
			}
			// When instantiation fails the item stays null and is still appended, so the list
			// grows by one for each input element.
			add(item);
		}
		else {
			for (Object res : (Vector) soap) {
				T item = null;
				try {
					item = clazz.newInstance();
					item.map(res);
				} catch (InstantiationException e) {
					Log.e("SOAP LIST", e.getMessage());
				} catch (IllegalAccessException e) {
					Log.e("SOAP LIST", e.getMessage());
				}
				add(item);
			}
		}

		return this;
	}
}
