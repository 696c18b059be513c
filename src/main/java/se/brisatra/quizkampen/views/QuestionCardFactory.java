/*
 * Builds the views for quiz question cards: a card back with category artwork or a company logo,
 * and a card front showing either a text question or an image question with caption, photo credit,
 * watermark and category banner. Every size comes from the single card width passed in, through
 * the ratio constants and the border, radius and height helpers. Children are stacked in
 * FrameLayouts, so the order in which they are added decides what draws on top. Fixed view IDs let
 * the category label, question text, image and credit be found again with findViewById. Image
 * questions load asynchronously through the shared ImageLoader and are sized only once the bitmap
 * arrives, and ProductHelper's product value switches branding, fonts, label colours and whether
 * banners appear.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.QkRoundedDrawable;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.modelinterfaces.Category;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkQuestion;

public class QuestionCardFactory
{
    /**
     * Fixed IDs given to views with setId so they can be found later with findViewById;
     * createCardFront uses DISCLAIMER_VIEW_ID to find and hide the credit line of logo images.
     */
    public static final int CATEGORY_LABEL_VIEW_ID = 52523;
    public static final int IMAGE_QUESTION_VIEW_ID = 52522;
    public static final int QUESTION_TEXT_VIEW_ID = 52521;
    public static final int DISCLAIMER_VIEW_ID = 52555;

    public static final float CARD_WIDTH  = 594;
    public static final float CARD_HEIGHT = 377;

    /**
     * Height per unit of width, 377/594 ≈ 0.6347; createCardFront and addEmptyFrontCardBackground
     * compute the front height as width times this, e.g. 600 → 380.
     */
    public static final float CARD_WIDTH_HEIGHT_RATIO = CARD_HEIGHT/CARD_WIDTH;

    public static final float ANDERS_CARD_WIDTH  = 300;
    public static final float ANDERS_CARD_HEIGHT = 195;

    /**
     * Same 0.65 height-to-width proportion as ImageQuestionRatio (390/600).
     */
    public static final float IMAGE_WIDTH = 600;
    public static final float IMAGE_HEIGHT = 390;

    /**
     * Equals the 0.09 width factor getCategoryLabel uses for the banner height, which lets
     * createCardFront subtract the banner from the question area.
     */
    public static final float CATEGORY_LABEL_HEIGHT_RATIO = 0.09f;

    /**
     * Target outer height-to-width ratio; getInnerCardWidth solves for the inner width that makes
     * getCardHeight return this fraction of the width.
     */
    public static final float ImageQuestionRatio = 0.65f;

    public static FrameLayout getCardBackView(@NonNull QkBackgroundActivity context, Category category, int outerCardWidth){
        // For a width of 600 the border is about 12.58 (cast to 12 below) and the corner radius
        // about 18.9.
        float cornerRadius   = getCardCornerRadius(outerCardWidth);
        int cardBorderWidth = (int)(getCardBorderSize(outerCardWidth));

        FrameLayout cardBack = new FrameLayout(context);

        float outerRadi[] = new float[] { cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius };

        RoundRectShape rr1 = new RoundRectShape(outerRadi, null, null);
        ShapeDrawable outerBorder = new ShapeDrawable(rr1);

        outerBorder.getPaint().setColor(Color.WHITE);
        // This white rounded shape shows only through the border view's padding, so it forms the
        // card's white rim.
        cardBack.setBackgroundDrawable(outerBorder);

        FrameLayout borderView = new FrameLayout(context);

        // Padding equal to the border width insets the artwork and leaves the white ring around
        // it.
        borderView.setPadding(cardBorderWidth, cardBorderWidth , cardBorderWidth , cardBorderWidth );

        final ImageView cardDrawingView = new ImageView(context);

        boolean isEnterpriseProduct = ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE;
        // The enterprise product shows the configured company logo centred over a fixed background
        // colour; every other product lets the category supply stretched back artwork.
        if (isEnterpriseProduct)
        {
            {
                QkEnterpriseConfigurationHelper.getInstance(context).loadCompanyLogo(context, cardDrawingView,false);
                cardDrawingView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                cardDrawingView.setPadding(30, 10, 30, 10);
                cardDrawingView.setBackgroundColor(context.getResources().getColor(R.color.question_cardback_background));
            }
        } else {
            category.setQuestionCardBack(context, cardDrawingView);
            cardDrawingView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // The same MATCH_PARENT params object is reused for both children.
        cardBack.addView(borderView, params);
        borderView.addView(cardDrawingView, params);

        boolean isGenericProduct =  ProductHelper.getProduct(context) != ProductHelper.PRODUCT_PIXDUEL;
        if (isGenericProduct)
        {
            // The banner is added to cardBack after borderView, so it draws above the artwork; its
            // height is returned for the padding step below.
            int categoryLabelHeight = addCategoryLabel(context, cardBack, outerCardWidth, category);

            if( isEnterpriseProduct)
            {

                // Pushes the company logo down by the banner height so the banner does not cover
                // it; this adds to the 10px top padding set earlier.
                cardDrawingView.setPadding(
                        cardDrawingView.getPaddingLeft(),
                        cardDrawingView.getPaddingTop() + categoryLabelHeight,
                        cardDrawingView.getPaddingRight(),
                        cardDrawingView.getPaddingBottom());
            }
        }

        if (!isEnterpriseProduct)
        {
            // Added to borderView after the artwork view, so this logo draws over the category
            // artwork.
            ImageView logoImageView = new ImageView(context);
            logoImageView.setImageResource(R.drawable.card_logo_0_2);
            borderView.addView(logoImageView);
        }

        return cardBack;
    }

    public static TextView getCategoryLabel(Context context, float totalCardWidth, Category category) {
        // Uses the category's own colour and localized name.
        return getCategoryLabel(context, totalCardWidth, category.getColor(), category.getName(context));
    }

    public static TextView getCategoryLabel(Context context, float totalCardWidth, int color, String name) {
        boolean isStudyProduct = ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL;

        // The banner image is masked and tinted with the category colour; when getProduct matches
        // the constant tested here, a fixed colour resource replaces the tint and the text is set
        // to white below.
        Drawable categoryLabelBackground = FeoGraphicsHelper.getMaskDrawable(context, R.drawable.card_banner_mask, R.drawable.card_banner, isStudyProduct ?
                context.getResources().getColor(R.color.imageQuestionSubmissionCategoryBackground) :
                color);

        // For a width of 600 the banner is 282 × 54 px with 7 px of padding on each side (2.5% of
        // 282, truncated).
        int categoryLabelWidth = (int) (totalCardWidth * 0.4700f);
        int categoryLabelHeight = (int) (totalCardWidth * 0.0900f);

        int categoryLabelMargin   = (int) (categoryLabelWidth  * 0.025f);

        final FeoAutoFitTextView2 categoryLabelTextView = new FeoAutoFitTextView2(context);
        categoryLabelTextView.setPadding(categoryLabelMargin, categoryLabelMargin, categoryLabelMargin, categoryLabelMargin);
        categoryLabelTextView.setBackgroundDrawable(categoryLabelBackground);

        FeoGraphicsHelper.addMiguelStyle1(categoryLabelTextView);

        if (isStudyProduct)
            categoryLabelTextView.setTextColor(Color.WHITE);

        categoryLabelTextView.setText(name);
        categoryLabelTextView.setGravity(Gravity.CENTER);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(categoryLabelWidth, categoryLabelHeight);
        // Centred horizontally at the top of its FrameLayout parent.
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        categoryLabelTextView.setLayoutParams(params);

        return categoryLabelTextView;
    }

    public static TextView getCategoryLabel(Context context, int totalCardWidth, QkCategory category) {
        // Takes the colour from the category's predefined definition instead of getColor.
        return getCategoryLabel(context, totalCardWidth, category.getColorFromPredefinedDefinition(context), category.getName(context));
    }

    public static int addCategoryLabel(Context context, ViewGroup view, float totalCardWidth, Category category){
        final TextView categoryLabelTextView = getCategoryLabel(context, totalCardWidth, category);
        categoryLabelTextView.setId(CATEGORY_LABEL_VIEW_ID);

        view.addView(categoryLabelTextView);
        // Returns the banner height, 9% of the card width truncated, e.g. 54 for 600, so callers
        // can keep content clear of it.
        return categoryLabelTextView.getLayoutParams().height;
    }

    public static int getCardWidth(int totalCardWidth, int cardBorderWidth) {
        // Inner width after removing both borders, e.g. 600 with a border of 12 gives 576.
        return totalCardWidth - 2 * cardBorderWidth;
    }

    public static void addEmptyFrontCardBackground(Context context, ViewGroup cardContainer, int totalCardWidth) {
        float cardCornerRadius = getCardCornerRadius(totalCardWidth);
        // Height uses CARD_WIDTH_HEIGHT_RATIO, e.g. 600 → 380, not the 0.65 ratio of
        // getCardHeight.
        int cardHeight = (int) (totalCardWidth * CARD_WIDTH_HEIGHT_RATIO);
        addEmptyFrontCardBackground(context, cardContainer, totalCardWidth, cardHeight, cardCornerRadius);
    }

    public static void addEmptyFrontCardBackground(Context context, ViewGroup cardContainer, int cardWidth, int cardHeight, float cornerRadius) {
        // Diagonal gradient from light grey at the top-left to darker grey at the bottom-right,
        // clamped beyond the card's size.
        Shader shader = new LinearGradient(0,0, cardWidth, cardHeight, 0xFFF6F6F6, 0xFFC8C8C8, Shader.TileMode.CLAMP);

        float cornerRadiusList[] = new float[]{cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};

        ShapeDrawable gd = new ShapeDrawable(new RoundRectShape(cornerRadiusList, null, null));
        gd.getPaint().setShader(shader);
        cardContainer.setBackgroundDrawable(gd);
    }

    public static FrameLayout createCardFront(Context context, int totalCardWidth, Question question, boolean isMarketVersion) {
        return createCardFront(context, totalCardWidth, question, 0, isMarketVersion);
    }

    /**
     * Builds the front face by layering, in order, the gradient background, the image or text
     * question, and finally the watermark and category banner, which therefore draw on top.
     */
    public static FrameLayout createCardFront(Context context, int originalCardWidth, Question question, int mode, boolean isMarketVersion) {
        FrameLayout frontCard = new FrameLayout(context);
        int cardHeight = (int) (originalCardWidth * CARD_WIDTH_HEIGHT_RATIO);
        float cardCornerRadius = getCardCornerRadius(originalCardWidth);

        // Fraction of the card width kept free on each side: 2% by default, 9% in normal game
        // mode.
        double WE_WANT_THIS_AMOUNT_OF_SPACE_LEFT_AND_RIGHT = 0.02;

        if (mode == QkGame.GAME_MODE_NORMAL)
            WE_WANT_THIS_AMOUNT_OF_SPACE_LEFT_AND_RIGHT = 0.09;

        // Example with width 600 in normal mode: cardHeight 380, side space 54, questionWidth 492,
        // top space 22 (6% of 380 truncated), questionHeight 380 − 22 − 54 = 304.
        int questionStartSpace = (int) (WE_WANT_THIS_AMOUNT_OF_SPACE_LEFT_AND_RIGHT * originalCardWidth);
        int questionWidth = originalCardWidth - 2 * questionStartSpace;

        int startSpaceAddedToAccount = (int) (cardHeight * 0.0600);
        int questionHeight = cardHeight - startSpaceAddedToAccount - (int) (originalCardWidth * CATEGORY_LABEL_HEIGHT_RATIO);

        // The background goes on first so every later child draws over it.
        addEmptyFrontCardBackground(context, frontCard, originalCardWidth, cardHeight, cardCornerRadius);

        if (question.getType() == QkQuestion.TYPE_IMAGE) {
            ImageQuestion imageQuestion               = (ImageQuestion)question;
            String        url                         = imageQuestion.getUrl();

            // The image view is added now but gets its size and rounded drawable only when loading
            // completes.
            createURLImageQuestion(context, frontCard, originalCardWidth, cardHeight, url, imageQuestion);

            String copyRightString = null;

            if (imageQuestion.isLogoImage())
            {
                copyRightString = imageQuestion.getCopyright();
            }
            else
            {
                String copyRight = imageQuestion.getCopyright();
                if (copyRight != null && ! copyRight.isEmpty())
                {
                    String msg = context.getString(R.string.photo_credit);
                    copyRightString = String.format("%s %s", msg, copyRight);
                }
            }

            // The credit is added before the caption, so the caption draws over it where they
            // overlap.
            createImageQuestionCopyright(context, frontCard, questionHeight, copyRightString);
            createImageQuestionLabel(context, frontCard, questionWidth, questionHeight, originalCardWidth, cardCornerRadius, imageQuestion, DISCLAIMER_VIEW_ID, mode);

            if (imageQuestion.isLogoImage())
            {
               // Finds the credit view through the ID set in createCopyrightTextView; INVISIBLE
               // hides it but keeps its space in the layout.
               View view = frontCard.findViewById(DISCLAIMER_VIEW_ID);
               if (view != null)
                   view.setVisibility(View.INVISIBLE);
            }
        } else {
            createTextQuestion(context, frontCard, questionWidth, questionHeight, originalCardWidth, startSpaceAddedToAccount, question);
        }

        boolean isGenericProduct =  ProductHelper.getProduct(context) != ProductHelper.PRODUCT_PIXDUEL;
        // The watermark is skipped when isMarketVersion is true; when getProduct matches the
        // excluded constant, neither the watermark nor the banner is added.
        if (isGenericProduct)
        {
            if (!isMarketVersion)
            {
                addQkWatermark(context, frontCard, originalCardWidth);
            }

            addCategoryLabel(context, frontCard, originalCardWidth, question.getCategory());
        }

        return frontCard;
    }

    public static void addQkWatermark(Context context, ViewGroup cardContainer, float cardWidth){
        // The watermark is the background of a MATCH_PARENT ImageView, so it is stretched over the
        // whole container.
        Drawable waterMark = context.getResources().getDrawable(R.drawable.card_watermark_0_3);
        ImageView view = new ImageView(context);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        view.setBackgroundDrawable(waterMark);
        cardContainer.addView(view, params1);
    }

    public static int getCardHorizontalMargin(float screenWidth, float screenHeight) {
        // The margin is 8% of the width only on screens wider than 800 whose height/width ratio is
        // below 1.34, otherwise 3%; e.g. 1200×1600 (ratio 1.333) gives 96, 1080×1920 gives 32.
        return screenHeight / screenWidth < 1.34f ? (screenWidth > 800 ? (int)(screenWidth * 0.0800f) : (int)(screenWidth * 0.0300f)) : (int)(screenWidth * 0.0300f);
    }

    public static int getCardVerticalMargin(float screenWidth, float screenHeight) {
        return (int)(screenHeight * 0.0100f);
    }

    /**
     * Inner height plus two borders simplifies to ImageQuestionRatio × width, e.g. 600 → about
     * 390, though float rounding before the int cast can give one less.
     */
    public static int getCardHeight(float cardWidth) {
        float innerCardWidth  = getInnerCardWidth(cardWidth);
        float cardBorderWidth = getCardBorderSize(cardWidth);
        float innerCardHeight = innerCardWidth * CARD_WIDTH_HEIGHT_RATIO;
        float cardHeight      = innerCardHeight + 2 * cardBorderWidth;
        return (int) cardHeight;
    }

    public static float getCardCornerRadius(float cardWidth) {
        // About 3.15% of the card width, e.g. 18.9 for 600.
        float cardCornerRadius = getCardBorderSize(cardWidth) * 1.5f;
        return cardCornerRadius;
    }

    public static float getCardBorderSize(float cardWidth) {
        float innerCardWidth  = getInnerCardWidth(cardWidth);
        // Works out to about 2.1% of the width on each side, e.g. 12.58 for 600.
        float cardBorderWidth = (cardWidth - innerCardWidth) / 2;
        return cardBorderWidth;
    }

    public static float getInnerCardWidth(float cardWidth) {
        // With the ratios above this is about 0.958 × width; the factor is solved so that
        // innerWidth × 0.6347 + 2 × border equals 0.65 × width.
        float innerCardWidth  = (ImageQuestionRatio - 1) * cardWidth / (CARD_WIDTH_HEIGHT_RATIO - 1);
        return innerCardWidth;
    }

    public static void createURLImageQuestion(final Context context, final ViewGroup view, final int cardWidth, final int cardHeight, String url, final ImageQuestion question){
        ImageView imageView = new ImageView(context);
        ImageLoader imageLoader = ImageCacheHelper.getImageLoader(context);
        // Loads asynchronously; only completion triggers layout, so on failure or cancel the image
        // view stays in the card without a bitmap or a computed size.
        imageLoader.displayImage(url, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingComplete(String s, View loadedView, Bitmap bitmap) {
                // Here view is the card container captured from the outer method, since this
                // callback's own view parameter is named loadedView.
                positionImageView(context, view, cardWidth, cardHeight, (ImageView) loadedView, question, bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }
        });

        view.addView(imageView);
    }

    /**
     * Sizes the loaded bitmap either as a centred picture inside the card or as a full-card image,
     * then swaps in a rounded drawable with a matching corner radius.
     */
    public static void positionImageView(final Context context, final ViewGroup view, final int cardWidth, final int cardHeight, final ImageView questionImage, ImageQuestion question, Bitmap bitmap) {

        questionImage.setImageBitmap(bitmap);

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        float roundRadius = getCardCornerRadius(cardWidth);



        // Aspect as height over width, e.g. 800×400 gives 0.5 and 400×800 gives 2.
        float scale = (float)imageHeight / (float)imageWidth;

        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageWidth, imageHeight);
        params.gravity = Gravity.CENTER;

        int finalImageWidth;
        int finalImageHeight;

        if(question.isCenterImage()) {
            float newImageWidth;
            float newImageHeight;

            if(question.isProfileImage()) {

                // Profile images that are landscape or square take 70% of the card width, with the
                // height capped at the same fraction of the card height that portrait images use,
                // recomputing the width from the aspect.
                if(imageWidth >= imageHeight) {
                    float target = 0.94871795f;

                    newImageWidth = cardWidth * 0.70f;
                    newImageHeight = newImageWidth * scale;

                    if (newImageHeight > cardHeight * target)
                    {
                        newImageHeight = cardHeight * target;
                        newImageWidth = newImageHeight / scale;
                    }
                } else {
                    newImageHeight = cardHeight * 0.94871795f;
                    newImageWidth = newImageHeight / scale;
                }
            } else {

                // Example with card 600×380: an 800×400 image becomes 300×150 (under the 202.7
                // cap), while a 400×800 image becomes about 101×202.
                if(imageWidth >= imageHeight) {
                    newImageWidth = cardWidth * 0.5f;
                    newImageHeight = newImageWidth * scale;
                    if (newImageHeight > cardHeight * 0.53333336f) {
                        newImageHeight = cardHeight * 0.53333336f;
                        newImageWidth = newImageHeight / scale;
                    }
                } else {
                    newImageHeight = cardHeight * 0.53333336f;
                    newImageWidth = newImageHeight / scale;
                }
            }

            finalImageWidth = (int)newImageWidth;
            finalImageHeight = (int)newImageHeight;

            // Logo images get square corners and other centred images half the card radius.
            if (question.isLogoImage())
            {
                roundRadius = 0;
            }
            else
            {
                roundRadius /= 2;
            }
        } else {
            // Full-card images fill the whole card and keep the full corner radius.
            finalImageWidth = cardWidth;
            finalImageHeight = cardHeight;

            // Removes the gradient background, which the image covers anyway.
            view.setBackgroundDrawable(null);
            // These new params have no gravity, unlike the centred ones.
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        }

        // Exact pixel sizes replace the MATCH_PARENT or bitmap-sized values set earlier.
        params.width = finalImageWidth;
        params.height = finalImageHeight;
        questionImage.setId(IMAGE_QUESTION_VIEW_ID);
        questionImage.setScaleType(scaleType);

        // The rounded drawable replaces the plain bitmap set at the start, so corners are clipped
        // to roundRadius.
        final QkRoundedDrawable roundedBitmapDrawable = new QkRoundedDrawable(bitmap, (int) roundRadius, 0);
        questionImage.setImageDrawable(roundedBitmapDrawable);
        questionImage.setLayoutParams(params);
    }

    public static void createTextQuestion(Context context, ViewGroup view, int questionWidth, int questionHeight, int originalCardWidth, int startSpaceAddedToAccount, Question question){
        // The text box has the computed size and sits at the top, centred horizontally; the text
        // is centred inside it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(questionWidth, questionHeight);
        params.setMargins(0, 0, 0, 0);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        TextView questionTextView = new TextView(context);
        questionTextView.setId(QUESTION_TEXT_VIEW_ID);
        questionTextView.setText(question.getQuestion());
        questionTextView.setGravity(Gravity.CENTER);
        questionTextView.setContentDescription(question.getQuestion());

        addQuestionTextStyle(context, questionTextView, originalCardWidth);

        view.addView(questionTextView, params);
    }

    public static float getQuestionFontSize(float originalCardWidth) {
        // 5% of the width below 500 px and 4.6% from 500 up, e.g. 400 → 20 px and 600 → 27.6 px,
        // so sizes drop slightly at the threshold.
        return originalCardWidth < 500 ? (originalCardWidth * 0.0500f) : (originalCardWidth * 0.0460f);
    }

    /**
     * The shared style is applied first, then the pixel size and the font, which is bold when the
     * product matches the constant tested here and regular otherwise.
     */
    public static void addQuestionTextStyle(Context context, TextView view, float originalCardWidth){
        FeoGraphicsHelper.addQuestionTextStyle(view);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getQuestionFontSize(originalCardWidth));
        if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL) {
            view.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        } else {
            view.setTypeface(FeoGraphicsHelper.getRegularFont(context));
        }
    }

    public static void createImageQuestionLabel(Context context, ViewGroup view, int questionWidth, int questionHeight, int originalCardWidth, float cornerRadius, Question question,  int disclaimerId, int mode)
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        // Offsets are fractions of the question height, e.g. 304 gives a bottom offset of 34 and
        // sides of 45, or 9 in normal game mode.
        int bottomOffset = (int) (questionHeight * 0.1150f);
        int leftRightOffset = (int) (questionHeight * 0.1500f);

        if (mode == QkGame.GAME_MODE_NORMAL)
            leftRightOffset = (int) (questionHeight * 0.0300f);

        params.setMargins(leftRightOffset, 0, leftRightOffset, bottomOffset);

        createImageQuestionLabel(context, view, questionWidth, questionHeight, originalCardWidth, cornerRadius, question, params);
    }

    /**
     * Builds the caption for an image question with the given params and adds it to the card.
     */
    public static void createImageQuestionLabel(Context context, ViewGroup view, int questionWidth, int questionHeight, int originalCardWidth, float cornerRadius, Question question, FrameLayout.LayoutParams params){

        // No side padding; e.g. a question height of 304 gives 8 px of top and 11 px of bottom
        // padding.
        int leftRightPadding = (int) (questionHeight * 0.0000f);
        int topPadding = (int) (questionHeight * 0.0280f);
        int bottomPadding = (int) (questionHeight * 0.0380f);

        TextView questionTextView = new TextView(context);
        questionTextView.setPadding(leftRightPadding, topPadding,  leftRightPadding, bottomPadding);

        questionTextView.setText(question.getQuestion());
        // Half-transparent black backing (alpha 127) with half the card's corner radius keeps the
        // text readable over the image.
        questionTextView.setBackgroundDrawable(new RoundCornerDrawable((int)(cornerRadius / 2), Color.argb(127, 0, 0, 0)));
        questionTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        addQuestionTextStyle(context, questionTextView, originalCardWidth);
        // The image-question style is applied after the general question style.
        FeoGraphicsHelper.addImageQuestionTextStyle(questionTextView);

        view.addView(questionTextView, params);
    }

    private static TextView createCopyrightTextView(Context context, String copyrightTextString, float fontSize)
    {
        TextView copyright = new TextView(context);
        copyright.setText(copyrightTextString);

        int color = Color.argb(200, 255,255,255);
        FeoGraphicsHelper.setShadow(copyright, color);

        copyright.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        // This ID is what createCardFront looks up to hide the credit for logo images.
        copyright.setId(DISCLAIMER_VIEW_ID);
        return copyright;
    }

    public static void createImageQuestionCopyright(Context context, ViewGroup view, int questionHeight, String photoCreditString){
        // A missing credit becomes an empty string, so the view is still added and can always be
        // found by its ID.
        if(photoCreditString == null || photoCreditString.isEmpty())
            photoCreditString = "";

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        int shadowOffset = 3;
        float fontSize = 14f;

        int margins = (int)(questionHeight * 0.05f);
        // Side margins are 5% of the question height, top and bottom a fixed 3 px.
        params.setMargins(margins, shadowOffset, margins, shadowOffset);

        TextView textView = createCopyrightTextView(context, photoCreditString, fontSize);

        // Anchored at the bottom end corner of the card in bold 14 px text.
        params.gravity = Gravity.BOTTOM | Gravity.END;
        textView.setTypeface(null, Typeface.BOLD);

        view.addView(textView, params);
    }

    /**
     * Fills its bounds with a single colour and equal rounded corners of borderRadius pixels.
     */
    public static class RoundCornerDrawable extends Drawable
    {
        private int borderRadius;
        private int color;
        private Paint paint;

        public RoundCornerDrawable(int borderRadius, int color)
        {
            this.borderRadius = borderRadius;
            this.color = color;

            this.paint = new Paint();
            paint.setAntiAlias(true);
        }

        @Override
        public void draw(Canvas canvas)
        {
            // The rectangle starts at the canvas origin and takes only the size of the bounds.
            int height  = getBounds().height();
            int width   = getBounds().width();

            RectF rect  = new RectF(0, 0, width, height);
            // The colour is set again on every draw before filling.
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(rect, borderRadius, borderRadius, paint);
        }

        @Override
        public void setAlpha(int alpha)
        {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf)
        {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }

    }
}
