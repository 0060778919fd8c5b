/*
 * Value holder that pairs a file with a long size and defines equality and hashing over both
 * fields. Two descriptors are equal only when their sizes match and their files are both null or
 * equal.
 */
package com.obvalio;

import java.io.File;

class AssetDescriptor {

	/* Object callbacks */
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final AssetDescriptor other = (AssetDescriptor) obj;
		if (size != other.size)
			return false;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit size into an int by XORing its high and low halves.
		result = prime * result + (int) (size ^ (size >>> 32));
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		return "AssetDescriptor [file=" + file + ", size=" + size + "]";
	}

	/* fields */

	public File file;
	public long size;
	
}
