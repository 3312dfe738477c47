/*
 * Builds a field entry ready for writing, or an empty one to be filled by the readValues inherited
 * from generic_info.
 */
package com.mathworks.jmi.bean;

class field_info extends generic_info implements ClassFileConstants {
    public field_info() {
        super();
    }

    public field_info(
        int /* u2 */ nameIndex,
        int /* u2 */ descriptorIndex,
        int /* u2 */ flags,
        int /* u2 */ constantValue)
    {
        super();

        access_flags = flags;
        name_index = nameIndex;
        descriptor_index = descriptorIndex;
        // A negative constantValue means no attributes; any other value, e.g. 12, yields one
        // constant-value attribute holding 12.
        if (constantValue < 0) {
            attributes_count = 0;
            attributes = null;
        } else {
            attributes_count = 1;
            attributes = new attribute_info[1];

            attributes[0] = new constantvalue_attribute_info(constantValue);
        }
    }
}
