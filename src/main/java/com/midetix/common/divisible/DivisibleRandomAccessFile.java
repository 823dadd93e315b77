package com.midetix.common.divisible;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * One random-access file kept on disk as pieces of divSize bytes: piece k is the file name.k. Every
 * piece but the last is divSize bytes long.
 */
public class DivisibleRandomAccessFile {
	private final String name;
	private final String mode;
	private final int divSize;
	private final List<RandomAccessFile> pieces = new ArrayList<RandomAccessFile>();
	private long position;

	/**
	 * create starts an empty file, removing the pieces of an earlier one; otherwise the existing
	 * pieces are opened, and none is an error.
	 */
	public DivisibleRandomAccessFile(boolean create, String name, String mode, int divSize) throws IOException {
		this.name = name;
		this.mode = mode;
		this.divSize = divSize;
		if (create) {
			deletePieces();
			piece(0);
		}
		else {
			while (pieceFile(pieces.size()).exists()) {
				pieces.add(new RandomAccessFile(pieceFile(pieces.size()), mode));
			}
			if (pieces.isEmpty()) {
				throw new FileNotFoundException(pieceFile(0).getPath());
			}
		}
	}

	private File pieceFile(int k) {
		return new File(name + "." + k);
	}

	private void deletePieces() throws IOException {
		for (int k = 0; pieceFile(k).exists(); k++) {
			if (!pieceFile(k).delete()) {
				throw new IOException("cannot delete " + pieceFile(k));
			}
		}
	}

	/**
	 * Opens piece k, making it and the pieces before it as needed; a piece followed by another is
	 * filled out to divSize bytes.
	 */
	private RandomAccessFile piece(int k) throws IOException {
		while (pieces.size() <= k) {
			if (!pieces.isEmpty()) {
				pieces.get(pieces.size() - 1).setLength(divSize);
			}
			pieces.add(new RandomAccessFile(pieceFile(pieces.size()), mode));
		}
		return pieces.get(k);
	}

	public void seek(long pos) {
		position = pos;
	}

	/**
	 * Fills b from the current position across pieces. Returns the count read, or -1 at the end.
	 */
	public int read(byte[] b) throws IOException {
		int done = 0;
		while (done < b.length) {
			int k = (int) (position / divSize);
			if (k >= pieces.size()) {
				break;
			}
			RandomAccessFile file = pieces.get(k);
			file.seek(position % divSize);
			int n = file.read(b, done, (int) Math.min(b.length - done, divSize - position % divSize));
			if (n <= 0) {
				break;
			}
			done += n;
			position += n;
		}
		return (done == 0 && b.length > 0) ? -1 : done;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			RandomAccessFile file = piece((int) (position / divSize));
			file.seek(position % divSize);
			int n = (int) Math.min(len, divSize - position % divSize);
			file.write(b, off, n);
			off += n;
			len -= n;
			position += n;
		}
	}

	/**
	 * Leaves the file empty: every piece is removed.
	 */
	public void clear() throws IOException {
		close();
		pieces.clear();
		deletePieces();
		position = 0;
	}

	public void close() throws IOException {
		for (RandomAccessFile file : pieces) {
			file.close();
		}
	}
}
