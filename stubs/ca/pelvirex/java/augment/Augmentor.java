// Stand-in for the maker's ca.pelvirex.java.augment.Augmentor: wraps an object so that it carries augments.
package ca.pelvirex.java.augment;

import ca.pelvirex.java.proxy.Proxy;

public class Augmentor {
	private static class AugmentedObject implements Augmented, Proxy<Object> {
		private final Object target;
		private final AugmentInfo info = new AugmentInfo();

		AugmentedObject(Object target) {
			this.target = target;
		}

		public AugmentInfo getAugments() {
			return info;
		}

		@SuppressWarnings("unchecked")
		public Class<Object> getResolvedClass() {
			if (target instanceof Proxy) {
				return (Class<Object>) ((Proxy<?>) target).getResolvedClass();
			}
			return (Class<Object>) target.getClass();
		}
	}

	public static Augmented augment(Object target, Augment augment) {
		AugmentedObject augmented;
		if (target instanceof AugmentedObject) {
			augmented = (AugmentedObject) target;
		} else {
			augmented = new AugmentedObject(target);
		}
		augmented.info.getAugments().add(augment);
		return augmented;
	}
}
