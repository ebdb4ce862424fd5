/*
 * Decides whether a configured condition holds by comparing the two sides of an equality
 * expression case-insensitively. Each task-context overload reads the condition entry from the
 * configuration map, strips spaces and delegates to the string overload. That overload tries each
 * operator in a fixed order and falls back to parsing the whole string as a boolean, and any
 * exception during evaluation yields false.
 */
package com.renvibex.plugins.reports;

import com.atlassian.bamboo.deployments.execution.DeploymentTaskContext;
import com.atlassian.bamboo.task.TaskContext;

public class Mode {
    
    
    public static boolean isInternal = false;

    
    public static boolean evaluateInputCondition(DeploymentTaskContext taskContext) {

        // The lookup and toString run outside the string overload's try, so a missing condition
        // entry throws NullPointerException to the caller instead of yielding false.
        String conditionString = taskContext.getConfigurationMap().get("condition").toString().trim().replaceAll(" ", "");
        return evaluateInputCondition(conditionString);
    }
    
   public static boolean evaluateInputCondition(TaskContext taskContext) {

        String conditionString = taskContext.getConfigurationMap().get("condition").toString().trim().replaceAll(" ", "");
        return evaluateInputCondition(conditionString);
    }
   
   public static boolean evaluateInputCondition(String conditionString) {

       boolean condition=false;
       
        String value1,value2;
        String[] data;
        
        // A null conditionString fails at the first contains call and, like any other exception
        // here, yields false.
        try{            
            //evaluate it
            if (conditionString.contains("==")){
                // == is tested before =, because a==b also contains =, and splitting it on = gives
                // a, an empty string and b, which would compare a with the empty string.
                data = conditionString.split("==");                
                value1 = data[0];
                // Only the first two pieces are compared, so a==b==c compares a with b. split
                // drops trailing empty strings, so a== has no data[1], and the resulting exception
                // makes the result false.
                value2 = data[1];
                
                //compare
                if(value1.equalsIgnoreCase(value2)){
                    condition = true;
                }
                else
                {
                    condition = false;
                }
                
            }
            else if (conditionString.contains("=")){
                data = conditionString.split("=");                
                value1 = data[0];
                value2 = data[1];
                
                //compare
                if(value1.equalsIgnoreCase(value2)){
                    condition = true;
                }
                else
                {
                    condition = false;
                }
                
            }
            else if (conditionString.contains("isequalsto")){
                // isequalsto must be tested before equalsto and equals, which it contains;
                // splitting xisequalstoy on equalsto would compare xis with y.
                data = conditionString.split("isequalsto");                
                value1 = data[0];
                value2 = data[1];
                
                //compare
                if(value1.equalsIgnoreCase(value2)){
                    condition = true;
                }
                else
                {
                    condition = false;
                }
                
            }
            else if (conditionString.contains("equalsto")){
                data = conditionString.split("equalsto");                
                value1 = data[0];
                value2 = data[1];
                
                //compare
                if(value1.equalsIgnoreCase(value2)){
                    condition = true;
                }
                else
                {
                    condition = false;
                }
                
            }
            else if (conditionString.contains("equals")){
                data = conditionString.split("equals");                
                value1 = data[0];
                value2 = data[1];
                
                //compare
                if(value1.equalsIgnoreCase(value2)){
                    condition = true;
                }
                else
                {
                    condition = false;
                }
                
            }
            else if (conditionString.contains("isequalto")){
                data = conditionString.split("isequalto");                
                value1 = data[0];
                value2 = data[1];
                
                //compare
                if(value1.equalsIgnoreCase(value2)){
                    condition = true;
                }
                else
                {
                    condition = false;
                }
                
            }
            else{
                // With no operator found, only a case-insensitive true yields true, so TRUE is
                // true while yes, 1 or an empty string are false.
                condition = Boolean.parseBoolean(conditionString);
            }
            
        } catch (Exception ee){
            //return false condition
            condition = false;
        }
        
   return condition;
    }
  
}
