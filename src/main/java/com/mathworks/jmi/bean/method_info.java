/*
 * Builds a method entry with a code attribute and, when exceptions are given, an exceptions
 * attribute; the no-argument form is left for readValues.
 */
package com.mathworks.jmi.bean;

class method_info extends generic_info implements ClassFileConstants {
    public method_info() {
        super();
    }

    public method_info(
        int /* u2 */ nameIndex,
        int /* u2 */ descriptorIndex,
        int /* u2 */ flags,
        byte /* u1 */ opcodes[],
        int /* u2 */ exceptions[],
        int /* u2 */ max_locals,
        int /* u2 */ max_stack)
    {
        super();

        access_flags = flags;
        name_index = nameIndex;
        descriptor_index = descriptorIndex;
        // With exceptions null or empty only slot 0 exists; otherwise slot 1 holds the exceptions
        // attribute, e.g. two indices give a 2 + 4 = 6 byte body.
        if (exceptions == null || exceptions.length == 0) {
            attributes_count = 1;
            attributes = new attribute_info[1];
        } else {
            attributes_count = 2;
            attributes = new attribute_info[2];
            attributes[1] = new exceptions_attribute_info(exceptions);
        }
        attributes[0] = new code_attribute_info(opcodes, max_locals,
            max_stack);
    }
}
