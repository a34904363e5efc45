/*
 * Follows a growing file by returning the bytes appended since the previous call. The constructor
 * resolves a relative name against SystemMapStorage.getDirectory() and opens the file read-only,
 * leaving the handle null if it is missing. readTail reopens the file lazily and tracks a read
 * offset and a last-modified time, restarting from zero when the file shrinks or changes without
 * growing. close releases the handle and resets the offset.
 */
package com.hp.asd.spm.server.discovery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileObserver {
	String m_filename;
	RandomAccessFile myRaFile;
	File myFile;
	long offset;
	long lastModified;

	public FileObserver( String fileName ) {
		offset = 0;
		lastModified = 0;
		File directory = SystemMapStorage.getDirectory();
		File tmp = new File( fileName );
		if ( !tmp.isAbsolute()) {
			tmp = new File( directory, fileName );
		}
		m_filename = tmp.getAbsolutePath();
		try {
			myRaFile = new RandomAccessFile( m_filename, "r" );
			myFile = new File( m_filename );
		} catch ( FileNotFoundException fne) {
			// Do nothing
			myRaFile = null;
			myFile = null;
		}
		return;
	}

	public String getName() {
		return m_filename;
	}

	public int readTail( byte[] bytes, boolean lastFirst ) {
		int count = 0;
		try {
			if ( myRaFile == null ) {
				// Stays -1 if the newly reopened file has nothing to read yet.
				count = -1;
				myRaFile = new RandomAccessFile( m_filename, "r" );
				myFile = new File( m_filename );
				offset = 0;
			} 
			long len = myRaFile.length();
			// Same length but a new modification time means the file was rewritten in place, so it
			// is reopened and read from the start.
			if ( len == offset && lastModified != myFile.lastModified()) {
				myRaFile.close();
				myRaFile = new RandomAccessFile( m_filename, "r" );
				myFile = new File( m_filename );
				offset = 0;
				len = myRaFile.length();
			} else if ( len < offset )  {
				offset = 0;
			}
			if ( len > offset ) {
				// With lastFirst, only the newest buffer-full is read: len 5000, offset 0 and a
				// 1024-byte buffer give offset 3976.
				if ( lastFirst && ( len - offset ) > bytes.length ) {
					offset = len - bytes.length;
				}
				myRaFile.seek( offset );
				count = myRaFile.read( bytes );
				offset += count;
				lastModified = myFile.lastModified();
			}
		} catch (IOException ex ) {
			count = -1;
			if ( myRaFile != null ) {
				try {
					myRaFile.close();
				} catch ( IOException e ) {
					// Do nothing
				}
				myRaFile = null;
			}
			offset = 0;
		}
		return count;
	}

	public void finalize() {
		close();
	}
	public void close() {
		if ( myRaFile != null ) {
			try {
				myRaFile.close();
			} catch ( IOException e ) {
				// Do nothing
			}
			myRaFile = null;
			offset = 0;
		}
	}

}
