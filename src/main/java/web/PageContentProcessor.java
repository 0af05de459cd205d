package web;

import app.db.CategoryLookup;
import app.db.ContentSiteLoader;
import app.db.SiteGroupLoader;
import app.db.SiteKeyword;
import app.regex.RegexMatch;
import app.regex.RegexUtils;
import blocklist.IpBlocklist;
import config.AppConfig;
import model.CategoryInfo;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import app.util.CommonUtils;
import app.util.DelimitedTokens;

// Encapsulates all page processing functions. These include functions like $INCLUDE_FILE or $CURRENT_SERVER_DATE
public class PageContentProcessor {
    /**
     * Read once when the class loads. A value that is not a number makes parseInt throw and the
     * class fails to initialize.
     */
    public static final int backupFileCount = Integer.parseInt( System.getProperty( "total.backup.file.count", "10" ));

    //
    // Builds the SITENAME condition of a where clause:
    // SITENAME = '...'
    // or
    // SITENAME is null
    //
    public static String siteNameClause(String siteName) {
        // Null or blank means no site. Single quotes are doubled so the name stays inside the
        // literal, e.g. O'Neil becomes SITENAME = 'O''Neil'.
        if( siteName == null || siteName.trim().length() == 0){
            return "SITENAME is null";
        } else{
            return "SITENAME = '" + siteName.replace("'", "''")+"'";
        }
    }
    
    /**
     * Loads-up a hierarchical list pages found in the supplied category. 
     * The output list of pages includes both page links as well as sub-category links.
     * 
     * @param pages - Output: A list of CategoryInfo objects
     * @param recursive 1 = Lists only the pages found in the given category itself.<br>
     *                  2 = Lists all sub-categories found in the given category in addition to the
     *                  pages found under the given category.<br>
     *                  3 = Recursively moves down the category hierarchy.
     * @return false if the pages could not be loaded
     */
    public boolean loadCategoryPages(Connection dbConn, List<CategoryInfo> pages, CategoryLookup category, int recursive, String siteName, String categoryName){
        String categoryTree;
        String catId;
        
        // A null category lists from the top: tree "root", id -1.
        if( category == null){
            categoryTree = "root";
            catId = "-1";
        }else{
            // The tree key is the category path plus its own id, e.g. path "root.4" and id 12 give
            // "root.4.12". The queries match that exact tree or any deeper one through the ".%"
            // suffix.
            categoryTree = category.getPath() + "." + category.getSiteId();
            catId = category.getSiteId().toString();
        }

        String siteClause = " and "+ siteNameClause(siteName)+" ";
        
        try {
            int totalPages = 0;
            SiteGroupLoader mappings = new SiteGroupLoader( dbConn );

            // Measure how long the query takes.
            long startTime = System.currentTimeMillis();
            // Levels 1 and 2 load the same pages; level 2 differs only in also adding
            // sub-categories below.
            if( recursive == 1 || recursive == 2 ){
                totalPages = mappings.loadRows( "CATID = " + catId + siteClause + " order by SUBJECT"); //Sort by subject                
            } else if( recursive == 3 ){
                // Sorting by CATTREE keeps the pages of one tree next to each other.
                // buildCategoryHtml relies on that order to open one heading per group.
                totalPages = mappings.loadRows( "(CATTREE = '" + categoryTree + "' or CATTREE like '" + categoryTree + ".%') " + siteClause+"order by CATTREE, SUBJECT");
            } else {
                LoggingFW.log( 40000, this, "Invalid value for recursive was submitted." );
                return false;
            }
            long endTime = System.currentTimeMillis();

            // Just see if the query was slow 
            if( endTime - startTime > 10000) {
                // Logs the whole clause text rather than the bare site name.
                LoggingFW.log( 40000, this, "MAPCATEGORY View took more than 10 seconds to run. Category tree = " + categoryTree +", SITENAME = "+siteClause);
            }
            
            // fillPagesFromMappings starts on the current row with a do/while, so it must only run
            // when at least one row was loaded.
            if( totalPages > 0 ){           
                fillPagesFromMappings( pages, mappings );
            }

            if( recursive == 2 || recursive == 3){ // Retrieve sub categories
                ContentSiteLoader cats = new ContentSiteLoader( dbConn );
                // Same rule as above: the do/while reads the current row first, so it only runs
                // when the count is above zero.
                if( cats.loadRows("(PARENTTREE = '" + categoryTree + "' or PARENTTREE like '" + categoryTree + ".%')") > 0 ) {
                    do{
                        CategoryInfo oneHolder = new CategoryInfo();
                  
                        oneHolder.setCategory(true);
                        // For category entries this holds the parent tree, not the entry's own
                        // tree.
                        oneHolder.setCatDescription(categoryTree);
                        oneHolder.setDescription( cats.getCurrentRow().getName());
                        oneHolder.setCategoryName( cats.getCurrentRow().getName());
                     
                        // Passing rcr keeps the same listing depth when the visitor follows the
                        // link.
                        oneHolder.setUrl(AppConfig.getInstance().getControllerPath() + "?operation=showcats&cid=" + cats.getCurrentRow().getSiteId() + "&rcr=" + recursive);
                        pages.add(oneHolder);
                        
                    }while (cats.advance());
                }
            }
            return true;
        } catch( SQLException se){
            LoggingFW.log( 40000, this, se.getMessage(), se );
            return false;
        }
    }

    /**
     * Builds the HTML links for the pages of the given category and its sub-categories. Pages are grouped
     * under a heading for each category tree, sub-category links are listed afterwards.
     */
    public String buildCategoryHtml(Connection dbConn, CategoryLookup category, String categoryName, String siteName){
         // pages contains all categories and pages but in a straight list.
        List<CategoryInfo> pages = new ArrayList<CategoryInfo>( );
        // Always lists the full hierarchy (level 3). Any load failure gives an empty string.
        if( ! loadCategoryPages(dbConn, pages, category, 3, siteName, categoryName))
            return "";
 
        // Build our category list. Page links are grouped under a heading for each category tree.
        // Later, we loop through the list again and list the category links.
        //
        StringBuffer answer = new StringBuffer();
        String lastCategory = "";
        boolean showCategories = false;
        
        for (int i = 0; i < pages.size(); i++) {
            CategoryInfo oneHolder = pages.get(i);
            
            // Category entries are skipped here and written by the second loop, under "Other
            // categories".
            if( oneHolder.isCategory() ){
                showCategories = true;
            }else{
                // The group key is tree plus category name. A new key closes the previous list and
                // opens a new heading.
                String fullCatTree = oneHolder.getCatDescription() + oneHolder.getCategoryName();

                if (!lastCategory.equals(fullCatTree)) {
                    if (lastCategory.length() > 0) {
                        answer.append("</ul>");
                    }
                    // Only the first group gets <h1>; every later group gets <h3>.
                    if (lastCategory.length() == 0) { // Top level category. Show with a bigger font
                        answer.append("<h1>" + oneHolder.getCategoryName() + "</h1><ul>");
                    } else {
                        answer.append("<h3>" + oneHolder.getCategoryName() + "</h3><ul>");
                    }

                    lastCategory = fullCatTree;
                }
                answer.append("<li><a href='" + oneHolder.getUrl() + "'>" + oneHolder.getDescription() + "</a></li>");     
            }
        }

        answer.append("</ul>");

        if( showCategories ){
            answer.append("<p><h2>Other categories</h2></p>");
        }
        
        for( int i = 0; i < pages.size(); i++ ){
            CategoryInfo oneHolder = pages.get(i);
            
            if( oneHolder.isCategory() ){
                answer.append("<li><a href='" + oneHolder.getUrl() + "'>" + oneHolder.getDescription() + "</a></li>");                  
            }
        }
        
        return answer.toString();
    }


    /**
     * Used to render a list of links for the supplied category. You can supply a category name or a category id. If you supply a name,
     * we will try to translate the category name to a category id.
     */
    public String renderCategoryLinks(Connection dbConn, String categoryName, HttpServletRequest request){
        if( categoryName == null ){
            return "Category name is invalid.";
        }
        
        String siteName = null;
        if( AppConfig.getInstance().isHostBased() ){
            siteName = SiteResolver.getInstance().getVisitorSiteName(request);
            // An empty visitor site name becomes null, so lookups use the no-site rows.
            if( siteName.length() == 0){
                siteName = null;
            }
        }
        
        CategoryLookup category;
        try {
            // Categories id's are Integers. If this is a valid number then we know that a category Id was sent to
            // us. Otherwise we have to look-up the category name.
            int cidNumber = Integer.parseInt( categoryName );
            category = new CategoryLookup( dbConn );
            // An unknown id falls back to null, and buildCategoryHtml then lists from the root.
            if( ! category.loadById(cidNumber)){
                category = null;
            }
        }catch( NumberFormatException ex){
            // If this is not a number, then it is a string category name.
            category = findCategory(dbConn, categoryName, siteName);
        } catch (SQLException se) {
            LoggingFW.log( 40000, this, se.getMessage(), se );
            return "Internal server error";
        }
        
        return buildCategoryHtml(dbConn, category, categoryName, siteName);
    }

    /**
     * Precondition: mappings is already positioned on its first row.
     */
    private void fillPagesFromMappings( List<CategoryInfo> pages, SiteGroupLoader mappings) {
        do{
            CategoryInfo oneHolder = new CategoryInfo();

            oneHolder.setCategory(false);
            oneHolder.setCatDescription(mappings.getCurrentRow().getCategoryTree());
            oneHolder.setCategoryName(mappings.getCurrentRow().getCategoryName());
            
            oneHolder.setDescription(mappings.getCurrentRow().getSubject());
            oneHolder.setUrl(mappings.getCurrentRow().getUrl());
            pages.add(oneHolder);
        }while( mappings.advance());
    }  
    
    /**
     * Find a category using its name
     * 
     */
    public CategoryLookup findCategory(Connection dbConn, String categoryName, String siteName){
        // Returns null both when nothing is found and on a database error, so callers cannot tell
        // the two apart.
        CategoryLookup category = new CategoryLookup( dbConn );
        
        try{
            if( ! category.findCategory(categoryName, siteName)){
                return null;
            }
        } catch( SQLException e){
            LoggingFW.log( 40000, this, e.getMessage(), e );
            return null;
        }

        return category;
    }
    
    /**
     * Returns the directory where page content is expected to be. You can specify the siteName so
     * that we return a siteName-specific content directory.
     */
    public String getContentDirectory(String siteName){
        String contentFilePath = AppConfig.getInstance().getDynamicPath();
        
        // If we are accessing a host-specific version, we need to return the
        // directory where the files for that host are found.
        if( siteName != null && siteName.length() > 0 ){
            // A site gets its own folder, e.g. "<dynamic>/profiles/siteA".
            contentFilePath += (CommonUtils.fileSeparator +"profiles" + CommonUtils.fileSeparator +siteName);
        }
        
        File contentFile = new File(contentFilePath);
        
        // A missing folder is created on demand. If creation fails, the error is only logged and
        // the path is still returned.
        if( ! contentFile.exists()){
            // This will create all the parent directories as well.
            contentFile.mkdirs(); 
        }
        
        if( ! contentFile.exists()){
            LoggingFW.log( 40000, this, "Unable to create "+ contentFilePath );
        }
        
        String answer = contentFile.getAbsolutePath();
        // The trailing separator lets callers append a file name directly, e.g. dir + 42 + ".txt".
        return answer + CommonUtils.fileSeparator;
    }

    // When 'handleFunctions' is false, the starting depth is beyond the expansion limit, so functions
    // are left in the page as they are.
    public String expandPage( Connection dbConn, SiteKeyword mapping, boolean handleFunctions, HttpServletRequest request, String previousVersion) {
        // 10000 is above the depth limit of 50, so expandMacros returns the text untouched.
        return expandPageContent(dbConn, mapping, (handleFunctions ? 0:10000), request, previousVersion );
    }
    
    
    /**
     * Loads a page (or one of its backups) from disk and expands its functions.
     * 
     * The given depth tells us how deep in expansion we are. This is to prevent an infinitely recursive loop
     * in which page1 include page2 which include page1 which includes page2 and so on.
     */
    private String expandPageContent( Connection dbConn, SiteKeyword mapping, int depth, HttpServletRequest request, String previousVersion) {
        String contentFilePath = getContentDirectory(mapping.getSiteName());

        String data;
        try{
            // A blank version reads the live "<id>.txt". Any other value reads that page's backup,
            // and backups are expanded the same way.
            if( previousVersion != null && previousVersion.trim().length() > 0 ){
                data = readBackupFile(mapping.getSiteName(), mapping.getId(), previousVersion );
            } else{
                data = CommonUtils.readFileToString( contentFilePath + mapping.getId() + ".txt" );
            }
            data = expandMacros( dbConn, data, depth, mapping.getSiteName(), mapping.getId(), request );
            
        }catch( IOException ex){
            LoggingFW.log(40000, this, "Unable to get file Data for Id "+ mapping.getId(), ex);
            
            // A read failure yields an empty page, not an error.
            data = "";
        }

        return data;
    }

    public String readBackupFile(String siteName, int pageId, String versionDate ) {
        String contentFilePath = getContentDirectory(siteName) + "backups";    
        // Backup names are "<id>.txt.<versionDate>" inside the "backups" folder.
        String fileName = contentFilePath + CommonUtils.fileSeparator + pageId + ".txt."+ versionDate; 

        String data;
        try{
            File backupDir = new File( contentFilePath ).getCanonicalFile();
            File backupFile = new File( fileName ).getCanonicalFile();
            // Compares canonical paths so a version string that climbs out of the folder, such as
            // one holding "/../", is rejected before reading. The trailing separator keeps a
            // sibling folder whose name merely starts with "backups" from passing the prefix test.
            if( ! backupFile.getPath().startsWith( backupDir.getPath() + File.separator )){
                throw new IOException( "Backup file is outside of " + backupDir.getPath() + ": " + fileName );
            }
            data = CommonUtils.readFileToString( fileName );
        }catch( IOException ex){
            LoggingFW.log(40000, this, ex.getMessage(), ex);
            // Failure returns this message as page text, so callers cannot detect it.
            data = "The desired backup file was not found. It was probably replaced by a newer copy. Contact the support department if this problem persists.";
        }
               
        return data;
    }
    
    /**
     * A page mapping is made up of an ID and optionally a domain name (siteName). You can supply either one or both of these
     * bits of info to the function. To be fully sure of the result, use both.
     * 
     * @param id - Could be a string (meaningful id) or a numeric SiteId
     * @return null if a mapping was not found.
     */
    public SiteKeyword findPageMapping( Connection dbConn, String id, String siteName ){
        SiteKeyword obj = new SiteKeyword( dbConn );

        try{
            boolean foundIt = false;
            // For a numeric id, the mapping counts only if its site matches. A null mapping site
            // matches only a null or empty requested site. Otherwise the comparison ignores case,
            // and a null requested site never matches.
            if( CommonUtils.isInt(id)){
                // If we are dealing with a numeric ID, then the siteName must match the mapping's siteName
                // (both empty or equal ignoring case)
                if( obj.loadById(Integer.parseInt(id))){

                    if( obj.getSiteName() == null ){
                        foundIt = siteName == null|| siteName.isEmpty();
                    }
                    else{
                        foundIt = obj.getSiteName().equalsIgnoreCase(siteName);
                    }
                }
            }
            
            // Whether or not the numeric lookup succeeded, the same text is also tried as a string
            // id, but only when it is 1 to 50 characters long. This call reloads obj, so a row
            // loaded above for the wrong site is never returned unless this lookup succeeds.
            if( !foundIt && id.length() <= 50 && id.length() > 0 && obj.findMapping(id, siteName) ){
                foundIt = true; // Use the returned object
            }
            
            if( ! foundIt ){
                return null;
            }    
        } catch( SQLException ex){
            LoggingFW.log(40000, this, "Error While getting info for ID:" + id, ex);
            return null;
        }
        
        return obj;
    }    
    
    
    // Expands $DISPLAY_BLACKLISTED_IP() into a list of blacklisted IP's and outs <br> html's at the end
    // of every record.
    private String expandBlacklistedIps( String originalData, HttpServletRequest request) {
        String regex = "\\$DISPLAY_BLACKLISTED_IP\\(\\)";

        StringBuffer data = new StringBuffer();
        // The list is built even when the page has no such macro.
        List<String> ipList = IpBlocklist.getInstance().listAll();
        for( int i = 0; i < ipList.size(); i++ ){
            data.append( ipList.get( i ) ).append("<br>");  
        }

        return replaceMacro(originalData, regex, data.toString());
    }


    //
    // Expands $INCLUDE_FILE_IF macros into file contents if the given logic is true
    //
    private String expandIncludeFileIf( Connection dbConn, String originalData, int depth, String siteName, HttpServletRequest request) {
        // Step 1. Let's retrieve all function instance from the text
        List<RegexMatch> results = new ArrayList<RegexMatch>( 10 );
        int count = RegexUtils.findAll(originalData, "\\$INCLUDE_FILE_IF\\([^\\)]*\\)", results);
        if( count == 0 ){
            return originalData;
        }
 
        // Step 2. Replace function instances by their contents.
        StringBuffer modifiedData = new StringBuffer( originalData.length() + 4096 );
        int originalStart = 0;

        for( int i = 0; i < results.size(); i++ ){
            RegexMatch oneResult = results.get( i );
            String functionName = oneResult.getMatchedText();
            // 17 is the length of "$INCLUDE_FILE_IF(". The last character, ')', is dropped too.
            // "$INCLUDE_FILE_IF(12,lang,fr)" gives "12,lang,fr".
            String parameters = functionName.substring(17, functionName.length() -1);

            DelimitedTokens tokens = new DelimitedTokens( parameters, "," );            
            // Exactly three tokens are needed: page id, attribute name and expected value. With
            // any other count, or an empty id, the macro stays in the text as written.
            if( tokens.countTokens() == 3 ){
                String fileId = tokens.getToken( 0 );
                String oneParamName = tokens.getToken( 1 ).trim();
                String oneParamValue = tokens.getToken( 2 ).trim();
                
                if( fileId != null && fileId.length() > 0 ){
                    SiteKeyword childMapping = findPageMapping( dbConn, fileId, siteName);
                    // The condition holds when the attribute equals the value, which needs a
                    // String attribute, or when the value is "$null" (any case) and the attribute
                    // is absent.
                    boolean paramMatches = ((request.getAttribute(oneParamName) != null) && request.getAttribute(oneParamName).equals(oneParamValue) ||
                                            (oneParamValue.equalsIgnoreCase("$null") && (request.getAttribute(oneParamName) == null)))    ;
                    // Check to see if we have this page parameter.
                    if( childMapping != null && paramMatches){
                        // depth + 1 bounds include cycles. Past depth 50 the included page is
                        // inserted with its macros left unexpanded.
                        String includedData = expandPageContent( dbConn, childMapping, depth + 1, request, null );

                        modifiedData.append( originalData.substring(originalStart, oneResult.getStart()));
                        modifiedData.append( includedData);

                        originalStart = oneResult.getEnd();
                    }else{
                        // A false condition or an unknown page removes the macro, so nothing is
                        // shown in its place.
                        modifiedData.append( originalData.substring(originalStart, oneResult.getStart()));
                        // Ignore the content at this point. Better to be safe not sorry
                        originalStart = oneResult.getEnd();
                    }

                }
            }
        }
        modifiedData.append( originalData.substring(originalStart));

        return modifiedData.toString();
    }
           
    /**
     * This method expands dates into server date values. "$CURRENT_SERVER_DATETIME()" is replaced by
     * the current date and time, "$CURRENT_SERVER_DATE()" by the current date.
     * @param includeTime - Include time too
     */
    private String expandCurrentDate( String originalData, boolean includeTime ) {
        String regex = includeTime ? "\\$CURRENT_SERVER_DATETIME\\(\\)" : "\\$CURRENT_SERVER_DATE\\(\\)"; 
        String timeValue = includeTime ? CommonUtils.formatDateAndTime(System.currentTimeMillis()) : CommonUtils.formatDate(System.currentTimeMillis());
        return replaceMacro(originalData, regex, timeValue );
    }
    
    
    //
    // Expands category links.
    // Format: $DISPLAY_CATEGORY_LINKS(cat-name)
    //    
    private String expandCategoryLinks( Connection dbConn, String originalData, String siteName, HttpServletRequest request) {
        // Step 1. Let's retrieve all function instance from the text
        List<RegexMatch> results = new ArrayList<RegexMatch>( 10 );
        // The lazy pattern stops at the first ')', so category names cannot contain one, and "()"
        // does not match.
        int count = RegexUtils.findAll(originalData, "\\$DISPLAY_CATEGORY_LINKS\\(.+?\\)", results);        
        if( count == 0 ){
            return originalData;
        }
 
        // Step 2. Replace function instances by their contents.
        StringBuffer modifiedData = new StringBuffer( originalData.length() + 4096 );
        int originalStart = 0;
        
        for( int i = 0; i < results.size(); i++ ){
            RegexMatch oneResult = results.get( i );
            String functionName = oneResult.getMatchedText();

            String categoryName = RegexUtils.extract(functionName, "\\(.+\\)");
            if( categoryName != null && categoryName.length() > 2 ){
                // Strips the surrounding parentheses; the remainder may be a name or a numeric id.
                categoryName = categoryName.substring(1, categoryName.length() - 1 );      
                String includedData = renderCategoryLinks( dbConn, categoryName, request );
         
                modifiedData.append( originalData.substring(originalStart, oneResult.getStart()));
                modifiedData.append( includedData );

                originalStart = oneResult.getEnd();
            }
        }
        modifiedData.append( originalData.substring(originalStart));

        return modifiedData.toString();
    }    

    
    // Expands $DISPLAY_REQ_PARAMS() into the list of request attributes
    private String expandRequestParams( String originalData, HttpServletRequest request) {
        String regex = "\\$DISPLAY_REQ_PARAMS\\(\\)";

        StringBuffer data = new StringBuffer();
        
        @SuppressWarnings("unchecked")
        Enumeration<String> attrNames = request.getAttributeNames();
        while(attrNames.hasMoreElements()){
            String oneParam = attrNames.nextElement();
            // Values are written through their toString form.
            data.append("<b>").append( oneParam ).append(":</b> ").append( request.getAttribute(oneParam) ).append("<br>");  
        }

        String answer = replaceMacro(originalData, regex, data.toString());

        // Now expands session variables.
        regex = "\\$DISPLAY_SES_PARAMS\\(\\)";

        data = new StringBuffer();
        
        @SuppressWarnings("unchecked")
        Enumeration<String> names = request.getSession().getAttributeNames();
        while(names.hasMoreElements()){
            String oneParam = names.nextElement();
            data.append("<b>").append( oneParam ).append(":</b> ").append( request.getSession().getAttribute(oneParam) ).append("<br>");  
        }

        answer = replaceMacro(answer, regex, data.toString());       
        return answer;
    }
    
    // Fetches any supplied URL and embeds it on the response page
    // Format: $FETCH_URL(url, cycle_in_hours)
    private String expandFetchUrl( String originalData, HttpServletRequest request) {
        // Step 1. Let's retrieve all function instance from the text
        List<RegexMatch> results = new ArrayList<RegexMatch>( 10 );
        int count = RegexUtils.findAll(originalData, "\\$FETCH_URL\\([^\\)]*\\)", results);

        if( count == 0 ){
            return originalData;
        }
 
        // Step 2. Replace function instances by their contents.
        StringBuffer modifiedData = new StringBuffer( originalData.length() + 4096 );
        int originalStart = 0;
        
        for( int i = 0; i < results.size(); i++ ){
            RegexMatch oneResult = results.get( i );
            String functionName = oneResult.getMatchedText();
         
            String nameValuePair = RegexUtils.extract( functionName, "\\([^\\)]*\\)" );
            if( nameValuePair != null && nameValuePair.length() > 2 ){
                nameValuePair = nameValuePair.substring(1, nameValuePair.length()-1);
                DelimitedTokens tokens = new DelimitedTokens( nameValuePair, "," );
                
                // A macro with no tokens is left in the text.
                if( tokens.countTokens() >= 1 ){
                    // Used when no second token is given or it does not parse as an integer.
                    int hours = 72;
                    try{
                        if( tokens.countTokens() >= 2 ){
                            hours = Integer.parseInt(tokens.getToken( 1 ));
                        }
                    } catch( NumberFormatException ex){
                        // Do nothing. Just use the default hours.
                    }
                    
                    String url = tokens.getToken(0);
                    String includedData = ExternalPageCache.getInstance().fetchPage(url, hours);

                    modifiedData.append( originalData.substring(originalStart, oneResult.getStart()));
                    modifiedData.append( includedData );

                    originalStart = oneResult.getEnd();
                }
            }
        }
        
        modifiedData.append( originalData.substring(originalStart));

        return modifiedData.toString();
    }
    

    /**
     * This method takes the supplied page contents and performs all necessary 
     * macro substitution.
     * @param originalData - Original page contents
     * @param depth - Depth of this content in the page nesting hierarchy
     * @return the expanded page contents
     */
    public String expandMacros(Connection dbConn, String originalData, int depth, String siteName, int pageId, HttpServletRequest request) {
        // Guard against infinitely recursive macro expansions
        if( depth > 50 ){
            // Past this depth the text is returned with every macro left literal.
            return originalData;
        }
        
        // Order matters. Attributes are set first so that the redirect, the attribute listing,
        // $INCLUDE_FILE_IF conditions and $CURRENT_REQ_ATTR all see them. A page pulled in by
        // $INCLUDE_FILE is fully expanded in that pass, so attributes it sets also count in this
        // page's $INCLUDE_FILE_IF pass, which runs afterwards.
        String answer = expandSetRequestAttribute( originalData, request );
        answer = expandSetSessionAttribute(answer, request );
        // Runs before any include. When it fires the page becomes "", and every later pass then
        // finds nothing to replace.
        answer = expandRedirect(answer, request );        
        answer = expandRequestParams(answer, request );        
        answer = expandIncludeFile( dbConn, answer, depth, siteName, request );
        answer = expandIncludeFileIf( dbConn, answer, depth, siteName, request );        
        answer = expandCategoryLinks(dbConn, answer, siteName, request);
        answer = expandCurrentDate( answer, false );
        answer = expandCurrentDate( answer, true );
        answer = expandPageId( answer, pageId );
        // Attributes are handled before parameters. The boolean picks which of the two macro forms
        // is scanned.
        answer = expandRequestValues( answer, request, true );
        answer = expandRequestValues( answer, request, false );    
        answer = expandHostVariables( answer );   
        // Fetched text is inserted after the other passes, so only the blacklisted IP pass still
        // runs over it.
        answer = expandFetchUrl(answer, request);
        answer = expandBlacklistedIps(answer, request);
        return answer;
    }
    
    // This function replaces $HOST_VARIABLE() with the corresponding
    // skin setting.
    // 
    // Format is: $HOST_VARIABLE(varName)
    private String expandHostVariables( String originalData ) {
        // Step 1. Let's retrieve all function instance from the text
        List<RegexMatch> results = new ArrayList<RegexMatch>( 10 );
        // Variable names are limited to word characters.
        int count = RegexUtils.findAll(originalData, "\\$HOST_VARIABLE\\([\\w]+\\)", results);

        if( count == 0 ){
            return originalData;
        }
 
        // Step 2. Replace function instances by their contents.
        StringBuffer modifiedData = new StringBuffer( originalData.length() + 4096 );
        int originalStart = 0;
        
        for( int i = 0; i < results.size(); i++ ){
            RegexMatch oneResult = results.get( i );
            String functionName = oneResult.getMatchedText();
         
            String variableName = RegexUtils.extract( functionName, "\\([\\w]+\\)" );
            if( variableName != null && variableName.length() > 2 ){
                variableName = variableName.substring(1, variableName.length()-1);              
                String variableValue = SkinConfig.getInstance().getSetting(variableName);
                
                modifiedData.append( originalData.substring(originalStart, oneResult.getStart()));
                modifiedData.append( variableValue );
                originalStart = oneResult.getEnd();
            }
        }
        
        modifiedData.append( originalData.substring(originalStart));

        return modifiedData.toString();
    }

    /**
     * This method replaces tags such as $INCLUDE_FILE(321) with the content of a given page. The included parameter is the internal
     * page mapping number.
     */
    private String expandIncludeFile( Connection dbConn, String originalData, int depth, String siteName, HttpServletRequest request) {
        // Step 1. Let's retrieve all function instance from the text
        List<RegexMatch> results = new ArrayList<RegexMatch>( 10 );
        // Ids are word characters only. A numeric id is checked by id first, then like any other
        // string id.
        int count = RegexUtils.findAll(originalData, "\\$INCLUDE_FILE\\([\\w]+\\)", results);
        if( count == 0 ){
            return originalData;
        }
 
        // Step 2. Replace function instances by their contents.
        StringBuffer modifiedData = new StringBuffer( originalData.length() + 4096 );
        int originalStart = 0;
        
        for( int i = 0; i < results.size(); i++ ){
            RegexMatch oneResult = results.get( i );
            String functionName = oneResult.getMatchedText();
         
            String fileId = RegexUtils.extract( functionName, "\\([\\w]+\\)" );
            if( fileId != null && fileId.length() > 2 ){
                fileId = fileId.substring(1, fileId.length()-1);
                SiteKeyword childMapping = findPageMapping(dbConn, fileId, siteName);
                
                if( childMapping != null ){
                    String includedData = expandPageContent( dbConn, childMapping, depth + 1, request, null );

                    modifiedData.append( originalData.substring(originalStart, oneResult.getStart()));
                    modifiedData.append( includedData );

                    originalStart = oneResult.getEnd();
                }else{
                    // The match is not consumed, so the literal $INCLUDE_FILE(...) stays in the
                    // output.
                    LoggingFW.log( 30000, this, "INCLUDE_FILE function has an invalid file number. Function name: "+ functionName);
                }
            }
        }
        
        modifiedData.append( originalData.substring(originalStart));

        return modifiedData.toString();
    }
    

    /**
     * This method replaces tags such as $CURRENT_PAGE_ID() with the current content page Id.
     */
    private String expandPageId( String originalContent, int pageId ) {
        String regex = "\\$CURRENT_PAGE_ID\\(\\)";
        return replaceMacro(originalContent, regex, ""+pageId);    
    }
    
    /**
     * Replaces all occurrences of a given macro with the supplied value
     * @param regex - Pattern of the macro
     * @param replaceBy - Value that replaces every occurrence
     */
    public String replaceMacro(String originalData, String regex, String replaceBy) {
        // Matches come back in text order and do not overlap. originalStart only moves forward, so
        // text between matches is copied once.
        List<RegexMatch> results = new ArrayList<RegexMatch>( 10 );
        int count = RegexUtils.findAll(originalData, regex, results);
        if( count == 0 ){ // No macros were found. Return the original text back to the caller
            return originalData;
        }
        // The extra 4096 is only starting capacity headroom; the buffer grows as needed.
        StringBuffer modifiedData = new StringBuffer( originalData.length() + 4096 );
        int originalStart = 0;
         
        for( int i = 0; i < results.size(); i++ ){
            RegexMatch oneResult = results.get( i );

            modifiedData.append( originalData.substring(originalStart, oneResult.getStart()));
            // The value is appended literally, so '$' or '\' in it have no special meaning.
            modifiedData.append( replaceBy );
            originalStart = oneResult.getEnd();
        }
        modifiedData.append( originalData.substring(originalStart));

        return modifiedData.toString();
    }    
    
    
    /**
     * This method redirects the visitor to a given URL when the new page is loaded.
     */
    private String expandRedirect( String originalData, HttpServletRequest request) {
        // Step 1. Let's retrieve all function instance from the text
        List<RegexMatch> results = new ArrayList<RegexMatch>( 10 );
        // There is no closing parenthesis in this pattern, so a match runs from "$REDIR_TO(" up to
        // just before the first ')'. For "$REDIR_TO(/home)" the target is "/home".
        int count = RegexUtils.findAll(originalData, "\\$REDIR_TO\\([^\\)]*", results);
        
        if( count == 0 ){
            return originalData;
        }
 
        // Step 2. The first valid target stores the redirect and empties the page.
        for( int i = 0; i < results.size(); i++ ){
            RegexMatch oneResult = results.get( i );
            String functionName = oneResult.getMatchedText();
         
            String fileId = functionName.substring("$REDIR_TO(".length());
            // Targets of two characters or fewer are skipped and the page stays as it is. The
            // first longer target is stored under "redirToAnotherUrl", and the whole page text is
            // discarded.
            if( fileId != null && fileId.length() > 2 ){
                request.setAttribute("redirToAnotherUrl", fileId);
                
                // We don't need to proceed anymore.
                return "";
            }
        }

        return originalData;
    }
    
    /**
     * This method retrieves a request attribute and use its value to replace the tag. It is intended
     * to be used when creating website specific contents.
     */
    private String expandRequestValues( String originalData, HttpServletRequest request, boolean isAttribute) {
        // Step 1. Let's retrieve all function instance from the text
        List<RegexMatch> results = new ArrayList<RegexMatch>( 10 );
        int count;
        
        if( isAttribute ){
            count = RegexUtils.findAll(originalData, "\\$CURRENT_REQ_ATTR\\([\\w]+\\)", results);            
        }else{
            count = RegexUtils.findAll(originalData, "\\$CURRENT_REQ_PARAM\\([\\w]+\\)", results);            
        }

        if( count == 0 ){
            return originalData;
        }
 
        // Step 2. Replace function instances by their contents.
        StringBuffer modifiedData = new StringBuffer( originalData.length() + 4096 );
        int originalStart = 0;
        
        for( int i = 0; i < results.size(); i++ ){
            RegexMatch oneResult = results.get( i );
            String functionName = oneResult.getMatchedText();
                     
            String attName = RegexUtils.extract( functionName, "\\([\\w]+\\)" );
            
            if( attName != null && attName.length() > 2 ){
                attName = attName.substring(1, attName.length()-1);
                
                String includedData;
                
                if( isAttribute ){
                    // The cast requires attributes read this way to be Strings; any other type
                    // throws ClassCastException.
                    includedData = (String) request.getAttribute(attName);                    
                }else{
                    includedData = request.getParameter(attName);    
                    // Request parameters pass through escapeXml before insertion.
                    includedData = CommonUtils.escapeXml(includedData);
                }
                
                // Missing values are replaced by nothing rather than the text "null".
                if( includedData == null ){
                    includedData = "";
                }
                
                modifiedData.append( originalData.substring(originalStart, oneResult.getStart()));
                modifiedData.append( includedData );
                originalStart = oneResult.getEnd();

            }
        }
        modifiedData.append( originalData.substring(originalStart));
        return modifiedData.toString();
    }     
    
    /**
     * Syntax: $SET_REQ_ATTRIBUTE(name,value)
     */
    private String expandSetRequestAttribute( String originalData, HttpServletRequest request) {
        // Step 1. Let's retrieve all function instance from the text
        List<RegexMatch> results = new ArrayList<RegexMatch>( 10 );
        int count = RegexUtils.findAll(originalData, "\\$SET_REQ_ATTRIBUTE\\([^\\)]*\\)", results);

        if( count == 0 ){
            return originalData;
        }
 
        // Step 2. Remove function instances from the text.
        StringBuffer modifiedData = new StringBuffer( originalData.length() + 4096 );
        int originalStart = 0;
        
        for( int i = 0; i < results.size(); i++ ){
            RegexMatch oneResult = results.get( i );
            String functionName = oneResult.getMatchedText();

            String nameValuePair = RegexUtils.extract( functionName, "\\([^\\)]*\\)" );
            if( nameValuePair != null && nameValuePair.length() > 2 ){
                nameValuePair = nameValuePair.substring(1, nameValuePair.length()-1);
                DelimitedTokens tokens = new DelimitedTokens( nameValuePair, "," );
                
                // Only exactly two tokens set the value. The pair is removed from the output and
                // both sides are trimmed. Any other count leaves the macro in place. Neither name
                // nor value can contain ',' or ')'.
                if( tokens.countTokens() == 2 ){
                    request.setAttribute(tokens.getToken(0).trim(), tokens.getToken(1).trim());
                    modifiedData.append( originalData.substring(originalStart, oneResult.getStart()));
                    originalStart = oneResult.getEnd();
                }
            }

        }
        modifiedData.append( originalData.substring(originalStart));

        return modifiedData.toString();
    } 

    /**
     * Syntax: $SET_SES_ATTRIBUTE(name,value)
     */
    private String expandSetSessionAttribute( String originalData, HttpServletRequest request) {
        // Step 1. Let's retrieve all function instance from the text
        List<RegexMatch> results = new ArrayList<RegexMatch>( 10 );
        int count = RegexUtils.findAll(originalData, "\\$SET_SES_ATTRIBUTE\\([^\\)]*\\)", results);

        if( count == 0 ){
            return originalData;
        }
 
        // Step 2. Remove function instances from the text.
        StringBuffer modifiedData = new StringBuffer( originalData.length() + 4096 );
        int originalStart = 0;
        
        for( int i = 0; i < results.size(); i++ ){
            RegexMatch oneResult = results.get( i );
            String functionName = oneResult.getMatchedText();

            String nameValuePair = RegexUtils.extract( functionName, "\\([^\\)]*\\)" );
            if( nameValuePair != null && nameValuePair.length() > 2 ){
                nameValuePair = nameValuePair.substring(1, nameValuePair.length()-1);
                DelimitedTokens tokens = new DelimitedTokens( nameValuePair, "," );
                
                if( tokens.countTokens() == 2 ){
                    // getSession() here creates a session if the request has none.
                    request.getSession().setAttribute(tokens.getToken(0).trim(), tokens.getToken(1).trim());
                    modifiedData.append( originalData.substring(originalStart, oneResult.getStart()));
                    originalStart = oneResult.getEnd();
                }
            }

        }
        modifiedData.append( originalData.substring(originalStart));

        return modifiedData.toString();
    } 
}
