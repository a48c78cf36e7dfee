/*
 * Specializes a package mapping for XML: each class mapping it constructs is an XMLClassMapping
 * bound to this package mapping. A class mapping whose field mappings come back null is rejected
 * with an InvalidClassException naming the class.
 */
package ca.pelvirex.xml.mapping;

import ca.pelvirex.java.mapping.ClassMapping;
import ca.pelvirex.java.mapping.ClassMappingImpl;
import ca.pelvirex.java.mapping.FieldMappingImpl;
import ca.pelvirex.java.mapping.MapTo;
import ca.pelvirex.java.mapping.PackageMappingImpl;

import java.io.InvalidClassException;

@MapTo.XMLMapTo("mappings")
@FieldMappingImpl.CollectionTypeOverride("classMappings:XMLClassMapping")
public class XMLPackageMapping extends PackageMappingImpl {
	private XMLPackageMapping(){}
	
	public XMLPackageMapping(Package forPackage) {
		super(forPackage);
	}

	@Override
	protected ClassMappingImpl constructClassMapping(Class<?> forClass) throws InvalidClassException {
		return new XMLClassMapping(this, forClass);
	}

    @Override
    protected void afterCreateClassMapping(ClassMapping inst) throws InvalidClassException {
        //must have fields
        if (inst.getFieldMappings() == null) {
            // A null field-mapping result counts as "no fields", so the class cannot be mapped to
            // XML.
            throw new InvalidClassException("class " + inst.getForClass().getName() + " contains no fields");
        }
    }
}
