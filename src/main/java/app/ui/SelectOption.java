package app.ui;

/**
 * Label and index pair. The no-arg constructor starts with an empty label.
 */
public class SelectOption {

        public String label;
        public int index = 0;
        
        public SelectOption(){
        	label = "";
        }
        		
        public SelectOption(String name){
        	label = name;
        }
}
