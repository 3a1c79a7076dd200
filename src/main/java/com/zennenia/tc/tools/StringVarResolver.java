package com.zennenia.tc.tools;

import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.util.StringTokenizer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;

/**
 * Resolves given string by replacing variables in it with corresponding values.
 */
public class StringVarResolver {
   private StringVarDataSource varDataSource = null;
   /**
    * The same string opens and closes a variable, so "%NAME%" resolves NAME.
    */
   private String mark = "%";

   // limits the number of parallel asynchronous resolutions
   private static final Semaphore semaphore = new Semaphore(4);

   public StringVarResolver() {
   }

   /**
    * Constructs StringVarResolver with specified data source.
    * @param varDataSource variables data source.
    */
   public StringVarResolver(StringVarDataSource varDataSource) {
      setVarDataSource(varDataSource);
   }

   /**
    * Sets a mark character(s)
    * @param value mark character(s).
    */
   public void setMark(String value) {
      mark = value;
   }

   /**
    * Sets variables data source.
    * @param varDataSource variables data source.
    */
   public void setVarDataSource(StringVarDataSource varDataSource) {
      this.varDataSource = varDataSource;
   }

   /**
    * Uses the data source to resolve string and returns it.
    * @param sourceString source string.
    * @param varDataSource variables data source.
    * @return resolved string.
    */
   public static String resolve(String sourceString, StringVarDataSource varDataSource) {
      return new StringVarResolver(varDataSource).resolve(sourceString);
   }

   /**
    * Splits a command template at whitespace, as Runtime.exec(String) does, and resolves each word
    * on its own, so a value with spaces stays one argument.
    * @param commandTemplate command template.
    * @param varDataSource variables data source.
    * @return resolved command words.
    */
   public static String[] resolveArgs(String commandTemplate, StringVarDataSource varDataSource) {
      StringTokenizer st = new StringTokenizer(commandTemplate);
      String[] args = new String[st.countTokens()];
      for (int i = 0; st.hasMoreTokens(); i++)
         args[i] = resolve(st.nextToken(), varDataSource);
      return args;
   }

   /**
    * Resolve string async with limited parallelism.
    *
    * @param sourceString source string.
    * @param varDataSource variables data source.
    */
   public static CompletableFuture<String> resolveFuture(String sourceString, StringVarDataSource varDataSource) {
      CompletableFuture<String> future = new CompletableFuture<>();
      ExecutorProvider.ioBound().execute(() -> {
         try {
            // If interrupted while waiting, the future fails with the InterruptedException and no
            // permit is held, so none is released.
            semaphore.acquire();
         }
         catch (InterruptedException e) {
            future.completeExceptionally(e);
            return;
         }

         try {
            // If the caller cancelled the future while this task waited for a permit, the
            // resolution is skipped.
            if (future.isCancelled()) {
               return;
            }

            future.complete(new StringVarResolver(varDataSource).resolve(sourceString));
         }
         catch (RuntimeException e) {
            future.completeExceptionally(e);
         }
         finally {
            semaphore.release();
         }
      });

      return future;
   }

   /**
    * Names may contain only ASCII letters, digits, '_', ':' and '.'; an empty name is invalid.
    */
   private boolean isValidVarName(String varName) {
      if (varName == null || varName.length() < 1) {
         return false;
      }

      for (int i = 0; i < varName.length(); i++) {
         char c = varName.charAt(i);
         if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '0' || c > '9') &&
            c != '_' && c != ':' && c != '.') {
            return false;
         }
      }

      return true;
   }

   /**
    * Uses data source to resolve the string.
    * @param sourceString source string.
    * @return resolved string.
    */
   public String resolve(String sourceString) {
      // Without a data source the string is returned as it is; a null sourceString then gives null
      // rather than an exception.
      if (varDataSource == null)
         return (sourceString);

      StringBuffer result = new StringBuffer();
      int pos = 0;
      while (pos < sourceString.length()) {
         int openMarkPos = sourceString.indexOf(mark, pos);
         int closeMarkPos = openMarkPos == -1? -1: sourceString.indexOf(mark, openMarkPos + mark.length());
         if (openMarkPos == -1) {
            result.append(sourceString.substring(pos));
            pos = sourceString.length();
         }
         else if (closeMarkPos == -1) {
            result.append(sourceString.substring(pos));
            pos = sourceString.length();
         }
         else {
            String varName = sourceString.substring(openMarkPos + mark.length(), closeMarkPos);
            // A variable whose value is null resolves to nothing. For example, "a%X%b" becomes
            // "ab" when X has no value.
            if (isValidVarName(varName)) {
               result.append(sourceString.substring(pos, openMarkPos));
               String varValue = varDataSource.getVarValue(varName);
               if (varValue != null) {
                  result.append(varValue);
               }
               pos = closeMarkPos + mark.length();
            }
            else {
               // For an invalid name, only the opening mark is copied, and scanning resumes right
               // after it. The old closing mark can then open the next variable: "50% %A%" keeps
               // "50% " and resolves A.
               result.append(sourceString.substring(pos, openMarkPos + mark.length()));
               pos = openMarkPos + mark.length();
            }
         }
      }

      return (result.toString());
   }
}
