/*
 * Records one bean property from its PropertyDescriptor and HGpropertyDescriptor: name,
 * ClassInfoServer type index and slash-form signature, accessor names, an access bit mask, a type
 * code, enum strings and a factory value. Missing accessors first clear the get (1) or set (2) bit
 * on the HGpropertyDescriptor passed in, so the change stays on that object. The mask is then
 * copied and adjusted by boolean descriptor attributes. toString renders the mask as letter flags.
 */
package com.mathworks.jmi.bean;

import com.mathworks.jmi.types.EnumPair;
import com.mathworks.beans.ExtraPropertyAttributes;
import com.mathworks.beans.editors.EnhancedPropertyEditor;

import java.beans.IndexedPropertyDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;

public class PropInfo implements ExtraPropertyAttributes {

  public String name;
  public int dataType;
  /**
   * Example: java.lang.String becomes java/lang/String.
   */
  public String dataSignature;
  public int access;
  public int propType;
  public boolean indexedProp = false;
  public boolean simpleProp = false;
  public boolean enumProp = false;
  public boolean enumAndValProp = false;
  public EnumPair[] enumStrings = null;

  // Set these to null if access flags are unset 
  public String getMethodName = null;
  public String setMethodName = null;
  public String indexedGetMethodName = null;
  public String indexedSetMethodName = null;

  public Object factoryValue = null;

  /**
   * The bit is cleared before being set, so a false attribute turns off a bit the HG descriptor
   * had on; e.g. access 995 with setFlag(32, false) gives 963.
   */
  private void setFlag(int flag, boolean on) {
    access = access & ~flag;
    if (on)
      access = access | flag;
  }

  public PropInfo(PropertyDescriptor propertyDesc, HGpropertyDescriptor hgPropdesc) {
    // copy the name
    name = propertyDesc.getName();
 
    // get the dataType and signature  
    Class classInfo = null;

    // For indexed properties the recorded type is the element type, and simpleProp is set only if
    // a whole-array getter or setter also exists.
    if (propertyDesc instanceof IndexedPropertyDescriptor) {
      // grab the class info
      indexedProp = true;
      classInfo = ((IndexedPropertyDescriptor)propertyDesc).getIndexedPropertyType();

      // set simpleProp flag based on whether simple get/set is available
      if ((propertyDesc.getReadMethod() != null) ||
          (propertyDesc.getWriteMethod() != null))
        simpleProp = true;

      // fix up the accesses
      if (((IndexedPropertyDescriptor)propertyDesc).getIndexedReadMethod() == null) {
        // With no indexed getter the get bit is removed; the non-indexed branch below does the
        // same using the plain read and write methods.
        hgPropdesc.removeAccess(1);
      } else {
        indexedGetMethodName = ((IndexedPropertyDescriptor)propertyDesc).getIndexedReadMethod().getName();
      }

      if (((IndexedPropertyDescriptor)propertyDesc).getIndexedWriteMethod() == null) {
        hgPropdesc.removeAccess(2);
      } else {
        indexedSetMethodName = ((IndexedPropertyDescriptor)propertyDesc).getIndexedWriteMethod().getName();
      }
    } else {
        // grab the class info
        simpleProp = true;
        classInfo = propertyDesc.getPropertyType();
        
        // fix the accessflag!
        if (propertyDesc.getReadMethod() == null) {
          hgPropdesc.removeAccess(1);
        } else {
          getMethodName = propertyDesc.getReadMethod().getName();
        }

        if (propertyDesc.getWriteMethod() == null) {
          hgPropdesc.removeAccess(2);
        } else {
          setMethodName = propertyDesc.getWriteMethod().getName();
        }
    }

      
    // If no type is found, dataType stays 0 and dataSignature stays null.
    if (classInfo != null) {
      ClassInfoServer.addClass(classInfo);
      dataType = ClassInfoServer.getClassIndex(classInfo);
      dataSignature = classInfo.getName().replace('.', '/');
    } 

    // get the access flags
    access = hgPropdesc.GET_ACCESS();

    // Each attribute that is present overrides one bit of the copied mask; absent ones leave it
    // unchanged. Bits: 4 Default, 8 Init, 16 Reset, 32 Serialize, 64 Copy, 128 AbortSet, 256
    // Listener.
    Boolean boolVal = (Boolean)propertyDesc.getValue("DefaultKey");
    if (boolVal != null)
      setFlag(4, boolVal);

    boolVal = (Boolean)propertyDesc.getValue("InitKey");
    if (boolVal != null)
      setFlag(8, boolVal);
    
    boolVal = (Boolean)propertyDesc.getValue("ResetKey");
    if (boolVal != null)
      setFlag(16, boolVal);

    boolVal = (Boolean)propertyDesc.getValue("SerializeKey");
    if (boolVal != null)
      setFlag(32, boolVal);

    boolVal = (Boolean)propertyDesc.getValue("CopyKey");
    if (boolVal != null)
      setFlag(64, boolVal);
    
    boolVal = (Boolean)propertyDesc.getValue("AbortSetKey");
    if (boolVal != null)
      setFlag(128, boolVal);

    boolVal = (Boolean)propertyDesc.getValue("ListenerKey");
    if (boolVal != null)
      setFlag(256, boolVal);

    // all done with the flags
    
    // now compute the type
    propType= hgPropdesc.getType();
    
    // find out if its an enum and get the strings
    Class eclass;
    
    // A property counts as an enum only through its editor class, which is instantiated here just
    // to inspect it.
    eclass = propertyDesc.getPropertyEditorClass();
    if (eclass != null) {
      try {
        PropertyEditor editor;
        
        // Any failure to create or query the editor leaves the enum fields at their defaults.
        editor = (PropertyEditor)eclass.newInstance();
        if (editor instanceof EnhancedPropertyEditor ) { 
          EnhancedPropertyEditor  ephook;
          
          ephook = (EnhancedPropertyEditor  )editor;
          
          // An enhanced editor supplies the descriptor key under which a ready-made EnumPair array
          // is stored; enumProp is set only if that value exists.
          if (ephook.hasAttachedData() ) {
            enumStrings = (EnumPair[]) 
                          propertyDesc.getValue(ephook.getDataKey());
            if (enumStrings != null) 
              enumProp = true;
          }
        }
        else
        if (editor != null) {
          // if the editor has tags that is an enumeration
          String [] tags;
          
          // A plain editor's tags become pairs valued by position, e.g. tags {"on","off"} give
          // ("on",0) and ("off",1), and both enum flags are set.
          tags = editor.getTags();
          if (tags != null) {
            enumProp = true;
            enumAndValProp = true;
            
            enumStrings = new EnumPair[tags.length];
            for (int i=0; i < tags.length; i++) {
              // copy in the enumeration names and values
              // note the value we get here is a local index in the tag vector
              enumStrings[i] = new EnumPair(tags[i],i);
            }
          }
        }
      }
      catch (Exception e) { /* couldnt instantiate it */}

    } 
    
    
    // The HG descriptor's factory value wins; the FactoryValueKey attribute is used only when that
    // value is null.
    factoryValue = hgPropdesc.getFactoryValue();
    if (factoryValue == null) {
      factoryValue = propertyDesc.getValue("FactoryValueKey");
    }
    // enum with value behavior
    boolVal = (Boolean)propertyDesc.getValue("EnumAndValueKey");
    // EnumAndValueKey, when present, overrides the enumAndValProp value set from the tags.
    if (boolVal != null)
      enumAndValProp = boolVal.booleanValue();

  }

  public String toString() {
    String answer;
    
    // Example: access 3 on a non-indexed property gives "G+S+D-I-R-W-C-A-L-P- (simple)"; bit 0x200
    // (P) comes only from the HG descriptor, since no attribute above sets it.
    answer =  name + ", type:" +
      ClassInfoServer.getClass(dataType).getName() + " (" + dataType + "), " +
      "access: ";
    
    if ((access & 1) != 0) { 
      answer = answer + "G+";
    } else {
      answer = answer + "G-";
    }

    if ((access & 2) != 0) { 
      answer = answer + "S+";
    } else {
      answer = answer + "S-";
    }

    if ((access & 4) != 0) { 
      answer = answer + "D+";
    } else {
      answer = answer + "D-";
    }
    
    if ((access & 8) != 0) { 
      answer = answer + "I+";
    } else {
      answer = answer + "I-";
    }
    
    if ((access & 0x10) != 0) { 
      answer = answer + "R+";
    } else {
      answer = answer + "R-";
    }
    
    if ((access & 0x20) != 0) { 
      answer = answer + "W+";
    } else {
      answer = answer + "W-";
    }
    
    if ((access & 0x40) != 0) { 
      answer = answer + "C+";
    } else {
      answer = answer + "C-";
    }
    
    if ((access & 0x80) != 0) { 
      answer = answer + "A+";
    } else {
      answer = answer + "A-";
    }
    if ((access & 0x100) != 0) { 
      answer = answer + "L+";
    } else {
      answer = answer + "L-";
    }

    if ((access & 0x200) != 0) { 
      answer = answer + "P+";
    } else {
      answer = answer + "P-";
    }
    
    if (indexedProp) {
      answer = answer + " (Indexed)";
    }
    if (simpleProp) {
      answer = answer + " (simple)";
    }
    return answer;
  }
  
}
