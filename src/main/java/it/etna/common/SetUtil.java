/*
 * Set algebra that always returns a new HashSet and leaves its inputs unchanged. union and
 * difference copy and combine, and intersection starts from a copy of the first set and keeps only
 * the elements found in every other set.
 */
package it.etna.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SetUtil {
	
	public static <T> Set<T> emptySet() {
		
		return new HashSet<T>();
		
	}
	
	public static <T> Set<T> union(Set<T>... insiemi) {
		
		// With no arguments, union returns an empty set.
		Set<T> risultato = emptySet();

		for (Set<T> i : insiemi) {
			
			risultato.addAll(i);
			
		}

		return risultato;
		
	}
	
	public static <T> Set<T> difference(Set<T> insieme1, Set<T> insieme2) {
		
		Set<T> risultato = emptySet();
		
		risultato.addAll(insieme1);
		
		// For example, {1,2,3} minus {2,4} gives {1,3}.
		risultato.removeAll(insieme2);
		
		return risultato;
		
	}
	
	public static <T> Set<T> intersection(Set<T>... insiemi) {
		
		List<Set<T>> list = new ArrayList<Set<T>>(insiemi.length);
		
		for (Set<T> i : insiemi)
			list.add(i);
		
		return intersection(list);
		
	}
	
	public static <T> Set<T> intersection(List<Set<T>> insiemi) {
		
		// An empty list has no starting set, so it throws IllegalArgumentException.
		if (insiemi.size() < 1)
			throw new IllegalArgumentException("Devi specificare almeno un insieme");

		Set<T> risultato = emptySet();

		risultato.addAll(insiemi.get(0));
		 
		for (int i = 1; i < insiemi.size(); ++i) {
		 
			// For example, {1,2,3}, {2,3,4} and {3,5} leave {3}; a single set yields a copy of
			// itself.
			risultato.retainAll(insiemi.get(i));
			
		}
		
		return risultato;
		
	}

}
