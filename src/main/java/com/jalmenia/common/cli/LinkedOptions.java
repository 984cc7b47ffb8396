package com.jalmenia.common.cli;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/** 
 * Options that are printed using usage by order added.
 * 
 * 
 */
public class LinkedOptions extends Options implements Comparator<Option>
{
   private static final long serialVersionUID = 1L;

   /** Map containing the order of the Options */
   private Map<String, Integer> optionIndices;

   /** Stores the current insertion index */
   private int nextIndex;

   /**
    * Construct an Options that sort the options by inserting order.
    */
   public LinkedOptions()
   {
      optionIndices = new LinkedHashMap<>();
   }

   /**
    * Add the specified Option to the list of options supported.
    *
    * @param opt an Option instance describing the option being added
    * @return an Options object enabling method chaining
    */
   @Override
   public Options addOption(Option opt)
   {
      // Options added through an OptionGroup pass through this method too. The key is the short
      // name, or the long name when there is none.
      super.addOption(opt);

      String optName = opt.getKey();
      optionIndices.put(optName, nextIndex++);

      return this;
   }

   /**
    * Compares its two options for order. Returns a negative integer, zero, or a
    * positive integer as the first argument is less than, equal to, or greater
    * than the second.
    * 
    * @param o1 the first option to be compared.
    * @param o2 the second option to be compared.
    * @return a negative integer, zero, or a positive integer as the first
    *         argument is less than, equal to, or greater than the second.
    */
   @Override
   public int compare(Option o1, Option o2)
   {
      // Both options must have been added here with a matching getKey() key; for an option with no
      // entry the map returns null and unboxing throws a NullPointerException.
      return optionIndices.get(o1.getKey()).compareTo(optionIndices.get(o2.getKey()));
   }
}
