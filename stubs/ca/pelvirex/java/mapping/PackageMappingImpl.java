// Stand-in for the maker's ca.pelvirex.java.mapping.PackageMappingImpl: the class mappings of one package.
package ca.pelvirex.java.mapping;

public abstract class PackageMappingImpl<T> extends PackageMapping {

	public PackageMappingImpl() {
	}

	public PackageMappingImpl(Package forPackage) {
		this.forPackage = forPackage;
	}
}
